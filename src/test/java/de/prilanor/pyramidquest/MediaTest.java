/*
 * Checks the media calls the engine makes on MainActivity against the assets click.wav, theme.mp3
 * and tile.png: sound effects through SoundPool, music through one MediaPlayer per loaded slot,
 * and bitmaps decoded from bytes. Missing assets give -1 and a zero length gives null, without
 * throwing. Music runs through the ActivityController, so pause and resume reach the players.
 */
package de.prilanor.pyramidquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Sound effects, music and images that the engine asks for, from the assets packed by aapt.
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    // SoundPool as on a device: play gives a stream ID apart from the sound ID, and stop takes it.
    @Implements(SoundPool.class)
    public static class StreamingSoundPool extends ShadowSoundPool {
        /**
         * Stream ids passed to stop, in call order.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected int _play(int soundID, float left, float right, int priority, int loop, float rate) {
            // Offsets the stream id from the sound id, so sound 1 plays as stream 101, and a stop
            // given the sound id would show up in stopped.
            return soundID + 100;
        }

        @Implementation
        protected void stop(int streamID) {
            stopped.add(streamID);
        }
    }

    @Test
    @Config(shadows = StreamingSoundPool.class)
    public void soundAssetLoadsPlaysAndStopsItsStreamAndMissingOneIsRefused() {
        MainActivity activity = LaunchTest.launch(3);
        int sound = activity.loadSound("click.wav");
        assertNotEquals(-1, sound);
        int stream = activity.playSound(sound, 1, 1, 0, 1);
        assertEquals(sound + 100, stream);
        activity.stopSound(stream);
        // Shadow.extract gives the StreamingSoundPool that @Config installed behind the activity's
        // pool.
        StreamingSoundPool pool = Shadow.extract(activity.soundPool);
        assertEquals(List.of(stream), pool.stopped);
        assertEquals(-1, activity.loadSound("missing.wav"));
        // An invalid sound id returns -1 as well.
        assertEquals(-1, activity.playSound(-1, 1, 1, 0, 1));
    }

    @Test
    public void musicLoadsByNamePlaysAndFollowsTheLifecycle() {
        // Every data source gets a 1000 ms duration and no preparation delay, so any asset can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = LaunchTest.start(3);
        MainActivity activity = controller.get();
        int music = activity.loadMusic("theme"); // finds theme.mp3
        // The first loaded music takes slot 0.
        assertEquals(0, music);
        assertEquals(-1, activity.loadMusic("missing"));

        activity.playMusic(music);
        assertTrue(activity.isMusicPlaying(music));
        activity.setMusicLoop(music, false);
        activity.setMusicVolume(music, 0.5f);
        ShadowMediaPlayer player = shadowOf(activity.musicFilePool[music].mediaPlayer);
        assertFalse(activity.musicFilePool[music].mediaPlayer.isLooping());
        assertEquals(0.5f, player.getLeftVolume(), 0);
        activity.stopMusic(music);
        assertFalse(activity.isMusicPlaying(music));

        activity.playMusic(music);
        // Pausing the activity stops playback, and resuming starts it again.
        controller.pause();
        assertFalse(activity.isMusicPlaying(music));
        controller.resume();
        assertTrue(activity.isMusicPlaying(music));

        // Loading the same file again, here by its full name, takes the next slot instead of
        // reusing slot 0.
        assertEquals(1, activity.loadMusic("theme.mp3"));
        activity.disposeMusic(music);
        // Disposing slot 0 frees it, so the next load gets 0 back.
        assertEquals(music, activity.loadMusic("theme"));
    }

    @Test
    public void imageBytesDecodeToABitmapOfTheirSize() throws IOException {
        MainActivity activity = LaunchTest.launch(3);
        byte[] png;
        try (InputStream in = activity.getAssets().open("tile.png")) {
            png = in.readAllBytes();
        }
        // Decodes the first length bytes; tile.png is 3 by 2 pixels, and a length of 0 gives null.
        Bitmap bitmap = activity.loadBitMap(png, png.length);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertNull(activity.loadBitMap(png, 0));
        activity.releaseBitMap(bitmap);
        // releaseBitMap recycles the bitmap.
        assertTrue(bitmap.isRecycled());
    }
}
