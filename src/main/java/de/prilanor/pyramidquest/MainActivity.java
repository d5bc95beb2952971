/*
 * Hosts a native game engine in an Android activity and passes the GLSurfaceView renderer
 * callbacks (surface created, changed, draw frame) and the activity lifecycle on to native
 * methods. Touch, key and joystick callbacks on the UI thread write into shared state:
 * touch0/touch1, the trigger arrays of GamePadState and RemoteState per device, and the back-key
 * flags. The render thread reads that state in onDrawFrame just before onDrawFrameNative. The
 * bstartListener flag holds back all per-frame native work until consent handling or the TV
 * controller check has finished; until then a frame only clears the color buffer. onCreate calls
 * initNativeGUI and setupArchiveDir before the surface exists, and onPause waits for the native
 * side before it pauses the GL view.
 */
package de.prilanor.pyramidquest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity implements GLSurfaceView.Renderer,View.OnTouchListener  {


    static {
        // Runs when the class is initialised, so the library is linked before any native method
        // below can be called; if it cannot be loaded, initialising the class fails and no
        // activity instance is created.
        System.loadLibrary("native-lib");
    }

    static final String TAG="KestrelGameEngine";
    /**
     * Maximum number of streams that may play at once, used by both SoundPool constructors below.
     */
    int soundChannels=32;
    public SoundPool soundPool=null;
    /**
     * Holds the most recently decoded bitmap; each successful call to loadBitMap overwrites it.
     */
    Bitmap resultBitMap=null;
    /**
     * Decodes the first len bytes of data. inPremultiplied=false leaves the color channels
     * unscaled by alpha, so the pixels come back with straight alpha. Returns null when len is
     * zero or negative, and BitmapFactory also returns null when the bytes are not a decodable
     * image.
     */
    public Bitmap loadBitMap(byte []data,int len){
        if(len>0){
            BitmapFactory.Options opts=new BitmapFactory.Options();
            opts.inPremultiplied=false;
            resultBitMap=BitmapFactory.decodeByteArray(data,0, len, opts);

            return resultBitMap;
        }
        return null;
    }
    /**
     * The parameter shadows the field of the same name, so only the bitmap passed in is recycled;
     * null is ignored. Once recycled, the bitmap's pixels must not be read or drawn.
     */
    public void releaseBitMap(Bitmap resultBitMap){
        if(resultBitMap!=null)
            resultBitMap.recycle();
    }
    /**
     * reqGlEsVersion packs the minor version into the low 16 bits. For example 0x00030002 (ES 3.2)
     * shifts down to 3, and 0x00020000 (ES 2.0) gives 2.
     */
    int getEGLVersion(){
        final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // Major version sits in the upper 16 bits
        return configurationInfo.reqGlEsVersion>>16;
    }

    /**
     * Screen diagonal in inches, computed once in onCreate and passed to initNativeGUI in both
     * onCreate and onResume.
     */
    static float displayInch=0;
    GLSurfaceView glSurface=null;
    RelativeLayout rl=null;
    /**
     * Builds a new GLSurfaceView that renders through this activity. GLSurfaceView needs the
     * client version and config chooser set before setRenderer, which also starts its render
     * thread. Passing true asks for a config with a depth buffer.
     */
    void createOpenGLSurface(int glVersion)
    {
        glSurface=new GLSurfaceView(this);
        glSurface.setEGLContextClientVersion (glVersion);
        glSurface.setEGLConfigChooser(true);
        glSurface.setRenderer(this);
        // Only a null rl gets a new layout that becomes the content view; createSurface sets rl to
        // null first so a rebuilt surface gets a fresh container.
        if (rl==null){
            rl=new RelativeLayout(this);
            rl.addView(glSurface);
            setContentView(rl);
        }
        glSurface.setOnTouchListener(this);
    }



    AssetManager assetManager=null;
    File filesDir = null;
    /**
     * Set in onCreate from the package manager features and later passed to
     * onSurfaceCreatedNative.
     */
    static boolean hasTouch=false;
    static boolean isTv=false;
    /**
     * Gate for per-frame native work in onDrawFrame: it is set on TV at once, and on other devices
     * once the consent flow has finished or failed.
     */
    boolean bstartListener=false;

    /**
     * Makes the first frame on a TV check for a connected game controller instead of drawing.
     */
    boolean firstTVStart=false;
    WindowInsetsControllerCompat windowInsetsController=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, which happens further
        // down in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
          hasTouch=true;
        // A leanback (TV) device skips the consent flow entirely and may start rendering from the
        // first frame.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
        {
            isTv=true;
            firstTVStart=true;
            buttonLicenseNeeded=false;
            bstartListener=true;
        }else {
            // Consent runs asynchronously; rendering stays gated until one of its callbacks sets
            // bstartListener.
            loadConsentForm();
        }
        super.onCreate(savedInstanceState);


        // Diagonal from the pixel size and dpi, e.g. 1080x2400 px at 400 dpi gives 2.7 and 6.0
        // inches and sqrt(7.29+36) ≈ 6.58.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        displayInch = (float) Math.sqrt(xInches*xInches + yInches*yInches);


        if (soundPool==null)
        {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // SoundPool.Builder and AudioAttributes exist from API 21 on; older devices use the
            // stream-type constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool=createSoundPool();
            } else {
                soundPool=createSoundPoolAPI20();
            }
        }
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Refresh rates of 30 Hz or less, including a reported 0, are replaced by 60 before they
        // reach the native side.
        float fRefreshRate=display.getRefreshRate();
        if (fRefreshRate<=30)
            fRefreshRate=60;

        assetManager = getAssets();
        // The native side gets the asset manager, screen size and refresh rate before any surface
        // exists, and the archive directory path right after.
        initNativeGUI(assetManager, displayInch, fRefreshRate);
        filesDir = getFilesDir();
        setupArchiveDir(filesDir.getAbsolutePath());


        // This layout is only shown briefly: createOpenGLSurface replaces it with the
        // RelativeLayout that holds the GL view, unless the version check below returns first.
        setContentView(R.layout.activity_main);


        // GLVersion starts at 2. If the device's major ES version is lower, a dialog that can't be
        // dismissed offers only OK, which finishes the activity. The early return also skips the
        // surface, the keep-screen-on flag and ad setup.
        if ( getEGLVersion()<GLVersion) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Your device does not meet the minimum requirements: OpenGL ES 3")
                    .setCancelable(false).setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        createOpenGLSurface(GLVersion);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 30 and later this asks the display to turn off extra picture processing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setPreferMinimalPostProcessing(true);


        // Non-TV devices only: the ads SDK starts asynchronously and loadFullscreenAd does nothing
        // until the completion callback sets mobileAdsInitalized.
        if (!isTv) {
            MobileAds.initialize(MainActivity.this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            mobileAdsInitalized = true;
                        }
                    });


            // Stays null on TV, which makes hideBar and showBar do nothing there.
            windowInsetsController =  WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // Configure the behavior of the hidden system bars.
            windowInsetsController.setSystemBarsBehavior( WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);


        }
    }



    /**
     * Ends the process right after finish() is requested, so it does not wait for the normal
     * teardown callbacks.
     */
    public void finishSystem(){
        finish();
        System.exit(0);
    }

    /**
     * Returns true only when a surface exists and the request crosses between ES 1 and ES 2+; e.g.
     * asking for 2 while GLVersion is 3 returns false and keeps the current surface. The rebuild
     * runs later on the UI thread, so the new surface does not exist yet when this returns.
     */
    public boolean createSurface(int glVersion){
        if(glSurface!=null){
            if((glVersion==1&&GLVersion!=1)||(glVersion>1&&GLVersion==1)){

                Thread waitThread=new Thread(new Runnable(){
                    @Override
                    public void run(){
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run(){
                                // For any version other than 1, the device's own major version is
                                // used instead of the request; e.g. asking for 2 on an ES 3 device
                                // sets GLVersion to 3.
                                if(glVersion!=1){
                                    GLVersion=getEGLVersion();
                                }else{
                                    GLVersion=glVersion;
                                }
                                // Swapping the content view detaches the old layout and its GL
                                // view; clearing both references lets createOpenGLSurface build
                                // and attach a new pair.
                                setContentView(R.layout.activity_main);
                                glSurface=null;
                                rl=null;
                                createOpenGLSurface(GLVersion);
                            }
                        });
                    }
                });
                waitThread.start();
                return true;
            }
        }
        return false;
    }
    /**
     * Loads one interstitial on the UI thread and stores it in interstitial. The dismiss and
     * failed-to-show callbacks clear it, so each loaded ad can be shown only once and the next one
     * needs another call here. Does nothing until ads initialisation has completed.
     */
    public void loadFullscreenAd() {
        if(mobileAdsInitalized==false) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(MainActivity.this,interstitialId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // The interstitial reference will be null until
                                // an ad is loaded.
                                interstitial=interstitialAd;


                                interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override

                                    public  void onAdClicked() {
                                        // Called when a click is recorded for an ad.
                                        Log.d(TAG, "Ad was clicked.");
                                    }
                                    @Override
                                    public  void onAdDismissedFullScreenContent() {
                                        // Called when ad is dismissed.
                                        // Set the ad reference to null so you don't show the ad a second time.
                                        Log.d(TAG, "Ad dismissed fullscreen content.");
                                        interstitial = null;
                                    }
                                    @Override
                                    public  void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when ad fails to show.
                                        Log.e(TAG, "Ad failed to show fullscreen content.");
                                        interstitial = null;
                                    }
                                    @Override
                                    public  void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                        Log.d(TAG, "Ad recorded an impression.");
                                    }
                                    @Override
                                    public  void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                        Log.d(TAG, "Ad showed fullscreen content.");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                super.onAdFailedToLoad(loadAdError);
                                // A failed load leaves no ad, so showFullscreenAd will do nothing
                                // until a later load succeeds.
                                interstitial = null;
                            }
                        });


            }
        });
    }

    /**
     * Runs on the UI thread and does nothing when no ad is loaded, either because none was
     * requested or because the last one was already shown.
     */
    public void showFullscreenAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) {
                    interstitial.show(MainActivity.this);
                }
            }
        });

    }


    /**
     * Game usage with music content type; the stream limit comes from soundChannels.
     */
    public SoundPool createSoundPool() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        return new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(soundChannels)
                .build();

    }

    @SuppressWarnings("deprecation")
    public SoundPool createSoundPoolAPI20() {
        // Pre-API-21 constructor with the music stream and source quality 0.
        return new SoundPool(soundChannels, AudioManager.STREAM_MUSIC, 0);

    }


    /**
     * Loads an asset into the pool with priority 1 and returns its sound ID. Any exception, such
     * as a missing asset or a null soundPool, is swallowed and gives -1. SoundPool loads in the
     * background, so playing right after loading can return stream 0 until decoding has finished.
     */
    public int loadSound(String fileName) {
        int soundID = -1;
        try {
            AssetFileDescriptor assetDescriptor
                    = getAssets().openFd(fileName);
            soundID = soundPool.load(assetDescriptor, 1);
            assetDescriptor.close();

        } catch (Exception ex) {
        }

        return soundID;
    }

    /**
     * Returns -1 without playing when the pool is gone or the sound ID is -1. Otherwise it returns
     * SoundPool's stream ID, which is 0 when play fails. Priority is 1, and loop follows
     * SoundPool: 0 plays once and -1 repeats forever.
     */
    public int playSound(final int soundID,final float leftVolume,final float rightVolume,final int loop,final float speed) {

        if(soundPool==null ||soundID==-1) return -1;

        // A one-element array lets the worker thread hand its result back, because the inner class
        // can only capture effectively final locals.
        final int[] streamID={0};
        Thread playSoundThread=new Thread(new Runnable(){
            @Override
            public void run(){
                streamID[0]=soundPool.play(soundID, leftVolume, rightVolume, 1, loop, speed);
            }
        });
        playSoundThread.start();
        try {
            // The caller blocks until play has returned. If the join is interrupted, the method
            // returns whatever streamID[0] holds at that moment, possibly 0.
            playSoundThread.join();
        } catch (InterruptedException e) {
        }
        return streamID[0];
    }
    public void stopSound(int streamID){
        // -1 is the value playSound returns when nothing was started, so it is ignored here.
        if(soundPool==null ||streamID==-1) return;
        soundPool.stop(streamID);
    }
    public void disposeSound(int soundID){
        // Expects soundPool to still exist, i.e. a call before onDestroy has released it.
        soundPool.unload(soundID);
    }
    //-------------------

    int musicPoolSize=10;
    /**
     * Fixed table of 10 music slots; the handle returned by loadMusic is the index into this
     * array.
     */
    Musicfile []musicFilePool=new Musicfile[musicPoolSize];

    /**
     * Wraps one looping MediaPlayer for a music asset; a null mediaPlayer marks the slot as free
     * for loadMusic.
     */
    class Musicfile{

        MediaPlayer mediaPlayer=null;

        /**
         * Remembers that onPause paused a playing track, so onResume restarts only tracks that
         * were audible before.
         */
        boolean resumeOnResume=false;

        /**
         * Tries the name as given, then with ".ogg", then with ".mp3"; e.g. "theme" opens
         * "theme.ogg" when no file named "theme" exists. If none opens, or the player can't be set
         * up, mediaPlayer stays null and the slot stays free.
         */
        void load(String fileName){

            AssetFileDescriptor assetFileDescriptor = null;
            try {

                assetFileDescriptor = getAssets().openFd(fileName);
            } catch (Exception e){
                try {
                    assetFileDescriptor = getAssets().openFd(fileName+".ogg");

                } catch (Exception er) {
                    try {
                        assetFileDescriptor = getAssets().openFd(fileName + ".mp3");
                    } catch (Exception err) {
                        // None of the three files exists
                        assetFileDescriptor = null;
                    }
                }

            }
            if (assetFileDescriptor==null)
                return;

            try {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setVolume(1f,1f);
                // Tracks loop by default; setMusicLoop can turn this off.
                mediaPlayer.setLooping(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                // Assets are packed inside the APK, so the descriptor's offset and length pick out
                // this file's bytes from the shared package file.
                mediaPlayer.setDataSource(fileDescriptor, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());

                mediaPlayer.prepare(); // Synchronously prepare the MediaPlayer

                // The descriptor is closed only after prepare has finished reading the stream
                // header.
                assetFileDescriptor.close(); // Close the AssetFileDescriptor
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            } catch (Exception e) {
                // An error occurred while trying to create or prepare the MediaPlayer,
                // set it to null
                mediaPlayer=null;
            }
        }

        void dispose(){
            if(mediaPlayer!=null){
                mediaPlayer.release();
                mediaPlayer=null;
            }
        }
        /**
         * Only a playing track is paused and flagged. When onPause and onStop both call this, the
         * second call finds nothing playing and leaves the flag from the first call as it was.
         */
        void onPause(){
            if(mediaPlayer!=null){
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    resumeOnResume=true;
                }
            }
        }
        /**
         * Resumes only flagged tracks and clears the flag, so a second onResume does nothing.
         */
        void onResume(){
            if(mediaPlayer!=null)
                if(resumeOnResume) {
                    mediaPlayer.start();
                    resumeOnResume=false;
                }
        }
        void setVolume(float volume){
            if(mediaPlayer!=null)
                mediaPlayer.setVolume(volume,volume);
        }
        /**
         * start() throws in a state where playback can't start. The player is then prepared again,
         * looping is set back on, and it is started; a failure there too is only printed.
         */
        void play(){

            if(mediaPlayer==null)
                return;
            try{
                if (mediaPlayer.isPlaying() == false) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e){
                        mediaPlayer.prepare();
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Pauses instead of stopping, so the player stays prepared and a later play continues from
         * the same position.
         */
        void stop(){
            if(mediaPlayer==null)
                return;
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();

            }
        }
        void setLoop( boolean value ){
            if(mediaPlayer==null)
                return;

            mediaPlayer.setLooping(value);
        }
        boolean isPlaying( ){
            if(mediaPlayer==null)
                return false;
            return mediaPlayer.isPlaying( );
        }
    }

    /**
     * Returns the index of the first slot with no player, creating Musicfile objects as needed. It
     * returns -1 when the load fails or all 10 slots hold players. Disposed slots are reused; e.g.
     * with slots 0 and 1 loaded and 1 disposed, the next call returns 1.
     */
    public int loadMusic(String fileName){

        for(int a=0;a<musicPoolSize;a++) {
            if(musicFilePool[a]==null)
                musicFilePool[a]=new Musicfile();

            if(musicFilePool[a].mediaPlayer==null){

                musicFilePool[a].load(fileName);
                if(musicFilePool[a].mediaPlayer==null)
                    return -1;
                return a;
            }

        }
        return -1;
    }

    public void disposeMusic(int handle){
        // Handles below 0 are ignored, but they must still be under 10.
        if(handle<=-1) return ;
        if(musicFilePool[handle]!=null)
            musicFilePool[handle].dispose();
    }

    /**
     * The handle must come from a successful loadMusic (0 to 9); -1 is not checked here or in the
     * accessors below.
     */
    public void stopMusic(int handle){
        if(musicFilePool[handle]!=null)
            musicFilePool[handle].stop();
    }

    public void setMusicVolume(int handle,float setMusicVolume){
        if(musicFilePool[handle]!=null)
            musicFilePool[handle].setVolume(setMusicVolume);
    }
    public boolean isMusicPlaying(int handle){
        if(musicFilePool[handle]!=null)
            return musicFilePool[handle].isPlaying();
        return false;
    }
    public void setMusicLoop(int handle,boolean loop ){
        if(musicFilePool[handle]!=null)
            musicFilePool[handle].setLoop(loop);
    }

    public void playMusic(int handle){
        if(musicFilePool[handle]!=null)
            musicFilePool[handle].play();
    }

    /**
     * Keeps the EGL context across pauses where the device supports it, so textures and buffers
     * need not be rebuilt after onResume.
     */
    public void preserveContext(){
        glSurface.setPreserveEGLContextOnPause(true);
    }
    /**
     * Hides status and navigation bars; with the swipe behaviour set in onCreate they come back
     * briefly on a swipe and hide again.
     */
    public void hideBar(){
        if(windowInsetsController!=null)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    public void showBar(){
        if(windowInsetsController!=null)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onDestroy(){
        // The native side shuts down before the sound pool is released.
        onDestroyNative();

        if(soundPool!=null){
            soundPool.release();
            soundPool=null;
        }

        glSurface=null;
        super.onDestroy();
    }
    @Override
    public void onStart(){
        super.onStart();
    }
    /**
     * Order matters: the native side is told to pause, audio is paused, and then
     * isInPauseStateNative is polled every 10 ms. Only after that does glSurface.onPause stop the
     * render thread. The poll has no timeout, so the UI thread waits for as long as the native
     * side takes; an interrupted sleep ends the wait early.
     */
    @Override
    public void onPause(){


        onPauseNative();
        if(soundPool!=null){
            soundPool.autoPause();
        }
        for(Musicfile mF:musicFilePool){
            if(mF!=null){
                mF.onPause();
            }
        }
        if(glSurface!=null){
            // Wait until the native side has reached its paused state
            try{
                while(true){
                    if(isInPauseStateNative())
                        break;
                    Thread.sleep(10);
                }
            }catch(Exception err){
            }
            glSurface.onPause();
        }

        super.onPause();
    }

    /**
     * Pausing again here changes nothing for streams and players that are already paused, so the
     * resume flags set in onPause survive.
     */
    @Override
    public void onStop(){
        if(soundPool!=null){
            soundPool.autoPause();
        }
        for(Musicfile mF:musicFilePool){
            if(mF!=null){
                mF.onPause();
            }
        }
        super.onStop();
    }

    /**
     * After audio resumes, controllers are scanned again so devices attached while paused are
     * found. The GL view then resumes, and the native side gets the current refresh rate (here
     * without the 30 Hz fallback) before onResumeNative.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(soundPool!=null){
            soundPool.autoResume();
        }
        for(Musicfile mF:musicFilePool){
            if(mF!=null){
                mF.onResume();
            }
        }
        getNewControllers();
        if(glSurface!=null)
            glSurface.onResume();

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            float fRefreshRate=display.getRefreshRate();


            initNativeGUI(assetManager, displayInch, fRefreshRate);

        onResumeNative();


    }
    int viewPortWidth=1024,viewPortHeight=786;
    int pseudoWidth=2048,pseudoHeight=1536;
    int xScreenOffset=0,yScreenOffset=0;
    float screenScaleX=0.5f,screenScaleY=0.5f;

    /**
     * Only pointer IDs 0 and 1 are tracked; others are dropped. Synchronized on the activity like
     * lockTouchEvents, so the render thread never reads half-written coordinates.
     */
    synchronized void processMouseDown(final int x, final int y,int id,long eventTime) {
        if(id>1)
            return;
        if(id==0){
            touch0.id=id;
            touch0.touchCount=itouchCount;
            touch0.isTouched=true;
            touch0.touchX=x;
            touch0.touchY=y;

        }else{
            touch1.id=id;
            touch1.touchCount=itouchCount;
            touch1.isTouched=true;
            touch1.touchX=x;
            touch1.touchY=y;

        }
    }


    /**
     * Same update as a down event; a move also marks the pointer as touched.
     */
    synchronized void processMouseMove(final int x, final int y,int id,long eventTime) {
        if(id>1)
            return;

        if(id==0){
            touch0.id=id;
            touch0.touchCount=itouchCount;
            touch0.isTouched=true;
            touch0.touchX=x;
            touch0.touchY=y;

        }else{
            touch1.id=id;
            touch1.touchCount=itouchCount;
            touch1.isTouched=true;
            touch1.touchX=x;
            touch1.touchY=y;

        }

    }
    /**
     * Marks the pointer as released but keeps its last coordinates for getTouchX/getTouchY.
     */
    synchronized void processMouseUp(int x,int y,int id,long eventTime){
        if(id>1)
            return;

        if(id==0){
            touch0.id=id;
            touch0.touchCount=itouchCount;
            touch0.isTouched=false;
            touch0.touchX=x;
            touch0.touchY=y;
        }else{
            touch1.id=id;
            touch1.touchCount=itouchCount;
            touch1.isTouched=false;
            touch1.touchX=x;
            touch1.touchY=y;
        }
    }



    /**
     * 1 or 2, depending on whether the last touch event carried more than one pointer.
     */
    int itouchCount=0;
    /**
     * 99999 is a sentinel no real coordinate matches, so the first move after a down always gets
     * through the change test.
     */
    int lastX=99999,lastY=99999;
    public float xaxis;
    public float yaxis;

    /**
     * Per-pointer touch snapshot written on the UI thread and read by the render thread.
     */
    public class CTouchHelper{
        public CTouchHelper(){
            type=0;
            touchX=0;
            touchY=0;
            touchCount=0;
            isTouched=false;

        }
        final int MOVE=1;
        final int DOWN=2;
        final int UP=3;
        int id;
        int type=0;
        public int touchX=0;
        public int touchY=0;
        public int touchCount=0;
        public boolean isTouched=false;

    }
    /**
     * volatile covers only the references; the fields inside are kept consistent by the
     * synchronized methods that write and read them.
     */
    volatile CTouchHelper touch0=new CTouchHelper();
    volatile CTouchHelper touch1=new CTouchHelper();
    /**
     * Handshake flag: onTouch clears it after a move and onDrawFrame sets it once the frame has
     * read the touch state.
     */
    boolean touchReaded=true;
    /**
     * The wait loop breaks after 11 sleeps of 10 ms, so the UI thread waits at most about 110 ms
     * for the render thread before it overwrites an unread move.
     */
    @Override

    public boolean onTouch(View view, final MotionEvent event) {
        // Give the render thread a short time to consume the last move
        int tryCount=0;
        while(!touchReaded){
            try{
                Thread.sleep(10);
            }catch (Exception e){

            }
            tryCount++;
            if(tryCount>10){
                break;
            }
        }

        if ((event.getPointerCount()) > 1)
            itouchCount = 2;
        else
            itouchCount = 1;

        int pointerIndex=event.getActionIndex();
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger they refer to.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                processMouseDown((int) event.getX(pointerIndex), (int) event.getY(pointerIndex),event.getPointerId(pointerIndex),event.getEventTime());
                // Resetting the sentinel lets the next move be passed on even at the down
                // position.
                lastX=99999;
                lastY=99999;

                break;
            case MotionEvent.ACTION_MOVE:
                // lastX/lastY are shared by all pointers, so each pointer is compared with the
                // coordinates last written by the pointer before it.
                for(int a=0;a<event.getPointerCount();a++){
                    int x=(int)event.getX(a),y=(int)event.getY(a);
                    if(x!=lastX||y!=lastY){

                        processMouseMove(x, y,event.getPointerId(a),event.getEventTime());
                        lastX=x;lastY=y;
                    }

                }
                touchReaded=false;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                processMouseUp((int) event.getX(pointerIndex), (int) event.getY(pointerIndex),event.getPointerId(pointerIndex),event.getEventTime());
                break;


            // ACTION_CANCEL and other actions leave touch0/touch1 unchanged and report the event
            // as not consumed.
            default:
                touchReaded=false;
                return false;
        }

        return true;
    }

    /**
     * Cursors other than 0 and 1 return 0, as does getTouchY.
     */
    public int getTouchX(int touchCursor){
        if(touchCursor==0){
            if (touch0==null)
                return 0;
            else
                return touch0.touchX;
        }
        if(touchCursor==1){
            if (touch1==null)
                return 0;
            else
                return touch1.touchX;
        }
        return 0;
    }
    public int getTouchY(int touchCursor){
        if(touchCursor==0){
            if (touch0==null)
                return 0;
            else
                return touch0.touchY;
        }
        if(touchCursor==1){
            if (touch1==null)
                return 0;
            else
                return touch1.touchY;
        }
        return 0;

    }

    /**
     * Returns 2 when pointer 1 is down (whatever pointer 0 does), 1 when only pointer 0 is down,
     * and 0 when neither is.
     */
    public int isTouched(){
        if(isTouchedID(1))return 2;
        if(isTouchedID(0))return 1;
        return 0;
    }

    public boolean isTouchedID(int touchCursor){
        if(touchCursor==0){
            if (touch0==null)
                return false;
            else{
                if(touch0.isTouched)
                    return true;
                return false;
            }
        }
        if(touchCursor==1){
            if (touch1==null)
                return false;
            else{
                if(touch1.isTouched)
                    return true;
                return false;
            }
        }
        return false;

    }

    /**
     * Index 0 and 1 hold the per-frame movement of each pointer and the position seen at the
     * previous lock.
     */
    float []deltaTouchX={0,0};
    float []deltaTouchY={0,0};
    float []lastTouchX={0,0};
    float []lastTouchY={0,0};

    /**
     * The cursor must be 0 or 1, the array length; other values throw.
     */
    public float getDeltaTouchX(int touchCursor){
        return deltaTouchX[touchCursor];
    }
    public float getDeltaTouchY(int touchCursor){
        return deltaTouchY[touchCursor];
    }

    /**
     * Delta is the current position minus the position at the previous lock; e.g. last 100 and now
     * 130 give 30, and last becomes 130. It uses the same monitor as the processMouse methods, so
     * positions and deltas come from one consistent state.
     */
    public synchronized void lockTouchEvents(){
        deltaTouchX[0]=    touch0.touchX -lastTouchX[0];
        deltaTouchY[0]=    touch0.touchY -lastTouchY[0];
        lastTouchX[0]=  touch0.touchX;
        lastTouchY[0]=  touch0.touchY;

        deltaTouchX[1]=    touch1.touchX -lastTouchX[1];
        deltaTouchY[1]=    touch1.touchY -lastTouchY[1];
        lastTouchX[1]=  touch1.touchX;
        lastTouchY[1]=  touch1.touchY;
    }
    /**
     * Clearing after each frame means getDeltaTouch returns 0 outside the lock-to-unlock window of
     * a frame.
     */
    public synchronized void unLockTouchEvents(){
        deltaTouchY[0]=0;deltaTouchY[1]=0;
        deltaTouchX[0]=0;deltaTouchX[1]=0;
    }
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Asks for the EGL context to be kept during pauses before native code creates GL
        // resources in it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  preserveContext();

        try {

            // A nonzero result from the native side makes the media keys (play/pause, rewind, fast
            // forward) go to remote-control triggers instead of the system.
            useMediaButtons= (onSurfaceCreatedNative(GLVersion, glSurface.getWidth(), glSurface.getHeight(), hasTouch, isTv)!=0);
        } catch (Exception e) {
            Log.e("XEngine", "could not start Native Code:" + e.getLocalizedMessage());
            finish();

        }
    }
    public boolean useMediaButtons=false;
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        try{
            // Waits 30 ms on the render thread before the native side handles the new size; an
            // interrupted sleep is ignored.
            Thread.sleep(30);
        }catch (Exception e){

        }

        onSurfaceChangedNative(width,height);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Bars are hidden again whenever the window regains focus, since dialogs, swipes or other
        // apps can bring them back.
        if(hasFocus)
            hideBar();
        onWindowFocusChangedNative(hasFocus);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        if(bstartListener){
            // Runs once, on the first frame on a TV. With no controller the gate closes and frames
            // only clear the screen until "Continue anyway" opens it again. Either way this frame
            // draws nothing.
            if(firstTVStart){
                // On TV, warn once when no game controller is connected
                if(gameContollers.size()==0){
                    bstartListener=false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Warning");
                            builder.setMessage("For the best gaming experience this game requires a game controller")
                                    .setCancelable(false)
                                    .setPositiveButton("Continue anyway",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            bstartListener=true;
                                        }
                                    })
                                    .setNegativeButton("Exit game",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            System.exit(0);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
                firstTVStart=false;
            }else{
                // Per-frame touch handoff: snapshot positions and deltas, pass both pointers to
                // native code, clear the deltas, then let onTouch accept the next move.
                lockTouchEvents();
                updateNativeMouseInput(isTouchedID(0), getTouchX(0), getTouchY(0), getDeltaTouchX(0), getDeltaTouchY(0),
                        isTouchedID(1), getTouchX(1), getTouchY(1), getDeltaTouchX(1), getDeltaTouchY(1));
                unLockTouchEvents();
                touchReaded=true;
                onDrawFrameNative();
            }
        }else if(glSurface!=null){
            // While gated, e.g. during the consent form, frames show a cleared screen.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * One static array is reused by every getbackKeyStates call, so callers get the same array
     * each time.
     */
    static boolean[] result =new boolean[2];

    /**
     * At most 16 gamepads and 16 remotes are registered per scan.
     */
    int maxGamePads=16;
    int maxRemotecontrollers=16;
    /**
     * When true, remote scanning also drops virtual devices and those with HDMI, Virtual, i2c or
     * button names.
     */
    public boolean skipVirtualDevices=false;


    public boolean commonGamePadEvent=false;
    public static boolean isGamePadActive=false;
    /**
     * Applies the device's dead zone: values within ±flat read as 0. E.g. with flat 0.1, a value
     * of 0.05 gives 0 and 0.3 stays 0.3. A negative historyPos reads the current sample, and an
     * axis the device doesn't report gives 0.
     */
    private static float getCenteredAxis(MotionEvent event,InputDevice device, int axis, int historyPos) {
        final InputDevice.MotionRange range =device.getMotionRange(axis, event.getSource());
        if (range != null) {
            final float flat = range.getFlat();
            final float value =historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }



    /**
     * getNewControllers replaces both lists with new ones, so a list reference taken earlier keeps
     * the old devices and their trigger arrays.
     */
    public ArrayList<GamePadState> gameContollers=new ArrayList<GamePadState>();
    public ArrayList<RemoteState> remoteContollers=new ArrayList<RemoteState>();

    public int getGamePadCount(){
        return gameContollers.size();
    }
    public int getRemoteCount(){
        return remoteContollers.size();
    }

    public boolean currentBack=false;
    public boolean previouseBack=false;

    /**
     * Returns {released, pressed} and clears both flags, so each press and each release is
     * reported once. E.g. after a press a read gives {false, true}; after the release the next
     * read gives {true, false}.
     */
    public boolean[] getbackKeyStates(){
        result[0]=previouseBack;
        result[1]=currentBack;
        currentBack=false;
        previouseBack=false;
        return result;
    }

    /**
     * Returns null for an index at or past the list size; otherwise it returns the controller's
     * own trigger array, which input events keep updating.
     */
    float [] getGamePadTriggers(int num){
        if(num>=gameContollers.size()){
            return null;
        }
        return gameContollers.get(num).trigger;
    }
    float [] getRemoteTriggers(int num){
        if(num>=remoteContollers.size()){
            return null;
        }
        return remoteContollers.get(num).trigger;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Vibrator getDeviceVibrator( InputDevice device ){
        return device.getVibrator();
    }

    /**
     * Rebuilds both lists from new state objects, so held buttons and stick values read as
     * unpressed after a rescan. The counter is raised before the check, so the 17th device breaks
     * the loop and at most 16 of each kind are added. A vibrator is attached when the device has
     * one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void getNewControllers(){
        ArrayList<Integer> devices = getGameControllerIds();
        gameContollers=new ArrayList<GamePadState>();
        int c=0;
        for (Integer dev:devices) {
            c++;
            if(c>maxGamePads){
                break;
            }
            GamePadState gamePad=new GamePadState();
            gamePad.deviceID=dev;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                getVibrator(dev,gamePad);

            gameContollers.add(gamePad);

        }

        ArrayList<Integer> remoteDevices = getRemoteControllerIds();
        c=0;
        remoteContollers=new ArrayList<RemoteState>();
        for (Integer dev:remoteDevices) {
            c++;
            if(c>maxRemotecontrollers)
                break;
            RemoteState remote=new RemoteState();
            remote.deviceID=dev;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                getRemoteVibrator(dev,remote);


            remoteContollers.add(remote);
        }


    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void getVibrator(int dev,GamePadState gamePad){
        Vibrator v=getDeviceVibrator(InputDevice.getDevice(dev));
        // The vibrator is stored only if the device really has a motor; otherwise the state's
        // vibrator field keeps its default.
        if (v.hasVibrator())
            gamePad.vibrator=v;
    }
    void getRemoteVibrator(int dev,RemoteState remote){
        Vibrator v=getDeviceVibrator(InputDevice.getDevice(dev));
        if (v.hasVibrator())
            remote.vibrator=v;
    }

    /**
     * Returns IDs of D-pad devices that are neither gamepads nor joysticks, such as TV remotes.
     * Names are checked with String.matches, which must match the whole name; e.g. "HDMI CEC" and
     * "gpio-button" are skipped when skipVirtualDevices is true, while "Remote" is kept.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ArrayList<Integer> getRemoteControllerIds() {
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] devices = InputDevice.getDeviceIds();
        for (int deviceId : devices) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if(dev==null)
                continue;
            int sources = dev.getSources();
            // Only D-pad devices that are neither gamepads nor joysticks.
            if (((sources & InputDevice.SOURCE_GAMEPAD)== InputDevice.SOURCE_GAMEPAD)||((sources & InputDevice.SOURCE_JOYSTICK)== InputDevice.SOURCE_JOYSTICK))
                continue;
            if ((sources & InputDevice.SOURCE_DPAD)!= InputDevice.SOURCE_DPAD)
                continue;
            String des=dev.getName();

            if(skipVirtualDevices){
                if(dev.isVirtual())
                    continue;
                if(des!=null)
                    if(des.matches("HDMI(.*)")||des.matches("Virtual(.*)")||des.matches("(.*)i2c(.*)")||des.matches("(.*)button(.*)")){
                        continue;
                    }
            }
            boolean exists=false;
            for(Integer id:gameControllerDeviceIds){
                // id is an Integer and deviceId an int, so the Integer is unboxed and the IDs are
                // compared by value.
                if(id==deviceId){
                    exists=true;
                    break;
                }
            }
            if(exists==false)
                gameControllerDeviceIds.add(deviceId);

        }
        return gameControllerDeviceIds;
    }

    /**
     * Returns IDs of external devices with gamepad or joystick sources, without duplicates;
     * built-in controls are left out. API 9 and below return an empty list.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ArrayList<Integer> getGameControllerIds() {
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD ) {
            return gameControllerDeviceIds;
        }
        int[] devices = InputDevice.getDeviceIds();
        for (int deviceId : devices) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if(dev==null)
                continue;
            int sources = dev.getSources();
            // Verify that the device has gamepad buttons, control sticks, or both.
            if (((sources & InputDevice.SOURCE_GAMEPAD)== InputDevice.SOURCE_GAMEPAD)||((sources & InputDevice.SOURCE_JOYSTICK)== InputDevice.SOURCE_JOYSTICK)) {
            }else
                continue;
            if(dev.isExternal()==false)
                continue;
            boolean exists=false;
            for(Integer id:gameControllerDeviceIds){
                if(id==deviceId){
                    exists=true;
                    break;
                }
            }
            if(exists==false)
                gameControllerDeviceIds.add(deviceId);
        }
        return gameControllerDeviceIds;
    }



    /**
     * Fills one controller's trigger array from a single sample. The left trigger uses BRAKE, or
     * LTRIGGER if BRAKE is 0. The right trigger uses THROTTLE, then RTRIGGER, then GAS; e.g.
     * THROTTLE 0 and RTRIGGER 0.7 give 0.7. The hat axes drive the D-pad entries unless D-pad key
     * events took over.
     */
    private void processJoystickInput(GamePadState contoller,MotionEvent event,int historyPos) {

        // Get joystick position.
        // Many game pads with two joysticks report the position of the second
        // joystick using the Z and RZ axes so we also handle those.
        InputDevice inputDevice = event.getDevice();

        float x = getCenteredAxis(event, inputDevice,MotionEvent.AXIS_X, historyPos);
        contoller.trigger[GamePadState.AXIS_STICK_LEFT_X]=x;// -1.0f .. 1.0f
        x = getCenteredAxis(event, inputDevice,MotionEvent.AXIS_Z, historyPos);
        contoller.trigger[GamePadState.AXIS_STICK_RIGHT_X]=x;

        float y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Y, historyPos);
        contoller.trigger[GamePadState.AXIS_STICK_LEFT_Y]=y;
        y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_RZ, historyPos);
        contoller.trigger[GamePadState.AXIS_STICK_RIGHT_Y]=y;

        float gas=0,triggerValue=0,rt=0,lt=0;
        if (historyPos < 0)
            triggerValue = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        else
            triggerValue = event.getHistoricalAxisValue(MotionEvent.AXIS_BRAKE,  historyPos);
        if (historyPos < 0)
            lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        else
            lt = event.getHistoricalAxisValue(MotionEvent.AXIS_LTRIGGER,  historyPos);

        if(triggerValue==0)
            triggerValue=lt;
        contoller.trigger[GamePadState.AXIS_TRIGGER_LEFT]=triggerValue;

        if (historyPos < 0)
            triggerValue = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
        else
            triggerValue = event.getHistoricalAxisValue(MotionEvent.AXIS_THROTTLE,  historyPos);

        if (historyPos < 0)
            rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        else
            rt = event.getHistoricalAxisValue(MotionEvent.AXIS_RTRIGGER,  historyPos);

        if (historyPos < 0)
            gas = event.getAxisValue(MotionEvent.AXIS_GAS);
        else
            gas = event.getHistoricalAxisValue(MotionEvent.AXIS_GAS,  historyPos);

        if(triggerValue==0&&rt==0)
            triggerValue=gas;
        else if(triggerValue==0)
            triggerValue=rt;
        // From here lt and rt are reused for HAT_X and HAT_Y.
        contoller.trigger[GamePadState.AXIS_TRIGGER_RIGHT]=triggerValue;
        // Hat axes act as D-pad


        if (historyPos < 0)
            lt = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        else
            lt = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X,  historyPos);

        if (historyPos < 0)
            rt = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        else
            rt = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y,  historyPos);

        // Any hat movement gives the hat control of the D-pad. A D-pad key event sets the flag
        // back, so a hat resting at 0 does not clear buttons held through key events.
        if(lt!=0||rt!=0)
            contoller.dPadKeyCode=false;

        if(contoller.dPadKeyCode==false){

            // HAT_X -1 sets LEFT and clears RIGHT, +1 the reverse. HAT_Y +1 below sets DOWN and -1
            // sets UP, and 0 on an axis clears both of its directions.
            if(lt>0){
                contoller.trigger[GamePadState.BUTTON_DPAD_LEFT]=0;
                contoller.trigger[GamePadState.BUTTON_DPAD_RIGHT]=1;
            }
            else if(lt<0){
                contoller.trigger[GamePadState.BUTTON_DPAD_LEFT]=1;
                contoller.trigger[GamePadState.BUTTON_DPAD_RIGHT]=0;
            }
            else{
                contoller.trigger[GamePadState.BUTTON_DPAD_LEFT]=0;
                contoller.trigger[GamePadState.BUTTON_DPAD_RIGHT]=0;
            }



            if(rt>0){
                contoller.trigger[GamePadState.BUTTON_DPAD_DOWN]=1;
                contoller.trigger[GamePadState.BUTTON_DPAD_UP]=0;
            }
            else if(rt<0){
                contoller.trigger[GamePadState.BUTTON_DPAD_DOWN]=0;
                contoller.trigger[GamePadState.BUTTON_DPAD_UP]=1;
            }
            else{
                contoller.trigger[GamePadState.BUTTON_DPAD_DOWN]=0;
                contoller.trigger[GamePadState.BUTTON_DPAD_UP]=0;
            }


        }



    }

    /**
     * Handles only ACTION_MOVE from joystick or gamepad sources. Batched historical samples go
     * first, oldest to newest, and the current sample last, so the trigger array ends with the
     * newest values. An unknown device triggers a rescan, and its event goes to the framework
     * unprocessed.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK ||
                (event.getSource() & InputDevice.SOURCE_GAMEPAD) ==
                        InputDevice.SOURCE_GAMEPAD)&&(event.getAction()==MotionEvent.ACTION_MOVE)) {
            GamePadState gp=null;
            for(GamePadState gamePad:gameContollers){
                if(gamePad.deviceID==event.getDeviceId()){
                    gp=gamePad;
                }
            }
            if(gp!=null){
                commonGamePadEvent=true;
                int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    processJoystickInput(gp,event, i);
                }
                processJoystickInput(gp,event, -1);
                return true;
            }else{
                getNewControllers();
            }
        }return super.onGenericMotionEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_BACK){

            // Only the first down of the back key is handled here, with tracking started so
            // onKeyUp sees the release; repeats fall through to the mapping below.
            if (event.getRepeatCount() == 0 && !event.isAltPressed()) {
                // Tell the framework to start tracking this event.
                event.startTracking();
                currentBack=true;
                previouseBack=false;
                return true;
            }
        }
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) ==
                InputDevice.SOURCE_KEYBOARD&&event.getDevice()!=null) {

            // Alphabetic keyboard keys go to native code and on to the framework, and skip the
            // gamepad mapping.
            if (event.getDevice().getKeyboardType()== InputDevice.KEYBOARD_TYPE_ALPHABETIC){
                onKeyDownNative(keyCode);
                return super.onKeyDown(keyCode, event);
            }
        }

        // The lookup loops don't break, so with duplicate IDs the last match wins; a matching
        // gamepad takes precedence over a remote.
        GamePadState gp=null;
        RemoteState rc=null;
        for(GamePadState gamePad:gameContollers){
            if(gamePad.deviceID==event.getDeviceId()){
                commonGamePadEvent=true;
                gp=gamePad;
            }
        }
        if(gp==null){
            for(RemoteState remote:remoteContollers){
                if(remote.deviceID==event.getDeviceId()){
                    commonGamePadEvent=true;
                    rc=remote;
                }
            }
        }
        // For an unknown device the lists are rescanned once and the lookup repeated, so a
        // controller connected mid-game works from its first key press.
        if(rc==null&&gp==null){
            getNewControllers();
            for(GamePadState gamePad:gameContollers){
                if(gamePad.deviceID==event.getDeviceId()){
                    commonGamePadEvent=true;
                    gp=gamePad;
                }
            }
            if(gp==null){
                for(RemoteState remote:remoteContollers){
                    if(remote.deviceID==event.getDeviceId()){
                        commonGamePadEvent=true;
                        rc=remote;
                    }
                }

            }

        }

        return performeKeyDown(keyCode, event, gp, rc);
    }

    /**
     * Sets the trigger slot for a mapped key to 1 and returns true even if no device matched, so
     * mapped keys are consumed. Face buttons, shoulders and thumb buttons apply only to gamepads.
     * Media keys apply only to remotes and only when useMediaButtons is set; otherwise the
     * framework handles them.
     */
    private boolean performeKeyDown(int keyCode, KeyEvent event, GamePadState gp, RemoteState rc) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_3:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_X]=1;
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_4:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_Y]=1;
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(useMediaButtons==false)
                    return super.onKeyDown(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_MEDIA_REWIND]=1;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if(useMediaButtons==false)
                    return super.onKeyDown(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_MEDIA_FAST_FORWARD]=1;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_A]=1;
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_2:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_B]=1;

                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_START]=1;
                else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_START]=1;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_7:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SELECT]=1;
                else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_SELECT]=1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(gp!=null){
                    gp.trigger[GamePadState.BUTTON_DPAD_CENTER]=1;
                }else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_DPAD_CENTER]=1;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SHOULDER_LEFT]=1;
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SHOULDER_RIGHT]=1;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_STICK_LEFT]=1;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_STICK_RIGHT]=1;
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_TAB:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_MENU]=1;
                else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_MENU]=1;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(useMediaButtons==false)
                    return super.onKeyDown(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_MEDIA_PLAY_PAUSE]=1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_NUMPAD_8:
                if(gp!=null){
                    // Marks D-pad input as key driven, so processJoystickInput won't overwrite it
                    // with hat values of 0.
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_UP]=1;
                }else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_DPAD_UP]=1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_NUMPAD_2:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_DOWN]=1;
                }else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_DPAD_DOWN]=1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_NUMPAD_4:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_LEFT]=1;
                }else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_DPAD_LEFT]=1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_6:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_RIGHT]=1;
                }else if(rc!=null){
                    rc.isConnected=true;
                    rc.trigger[RemoteState.BUTTON_DPAD_RIGHT]=1;
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Back counts as released only when the down was tracked and not cancelled, which sets the
     * released flag for getbackKeyStates. Unknown devices are not rescanned on release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {



        if(keyCode==KeyEvent.KEYCODE_BACK){
            if (event.isTracking()
                    && !event.isCanceled() && !event.isAltPressed()) {
                currentBack=false;
                previouseBack=true;
                return true;
            }

        }
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) ==
                InputDevice.SOURCE_KEYBOARD&& event.getDevice()!=null) {
            if (event.getDevice().getKeyboardType()== InputDevice.KEYBOARD_TYPE_ALPHABETIC)	{
                onKeyUpNative(keyCode);
                return super.onKeyUp(keyCode, event);
            }
        }

        GamePadState gp=null;
        RemoteState rc=null;
        for(GamePadState gamePad:gameContollers){
            if(gamePad.deviceID==event.getDeviceId()){
                gp=gamePad;
            }
        }
        if(gp==null){
            for(RemoteState remote:remoteContollers){
                if(remote.deviceID==event.getDeviceId()){
                    rc=remote;
                }
            }
        }

        return performeKeyUp(keyCode, event, gp, rc);
    }

    /**
     * Mirrors performeKeyDown and resets the matching trigger slot to 0; remotes are not marked
     * connected here.
     */
    private boolean performeKeyUp(int keyCode, KeyEvent event, GamePadState gp, RemoteState rc) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(useMediaButtons==false)
                    return super.onKeyUp(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.trigger[RemoteState.BUTTON_MEDIA_REWIND]=0;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_3:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_X]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_4:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_Y]=0;
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if(useMediaButtons==false)
                    return super.onKeyUp(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.trigger[RemoteState.BUTTON_MEDIA_FAST_FORWARD]=0;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_A]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_2:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_B]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_START]=0;
                else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_START]=0;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_7:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SELECT]=0;
                else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_SELECT]=0;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(gp!=null){
                    gp.trigger[GamePadState.BUTTON_DPAD_CENTER]=0;
                }else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_DPAD_CENTER]=0;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SHOULDER_LEFT]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_SHOULDER_RIGHT]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_STICK_LEFT]=0;
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_STICK_RIGHT]=0;
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_TAB:
                if(gp!=null)
                    gp.trigger[GamePadState.BUTTON_MENU]=0;
                else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_MENU]=0;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(useMediaButtons==false)
                    return super.onKeyUp(keyCode, event);
                if(gp==null&&rc!=null){
                    rc.trigger[RemoteState.BUTTON_MEDIA_PLAY_PAUSE]=0;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_NUMPAD_8:
                if(gp!=null){
                    // Releasing a D-pad key keeps it in key mode, so a later hat value of 0 won't
                    // undo the release.
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_UP]=0;
                }else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_DPAD_UP]=0;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_NUMPAD_2:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_DOWN]=0;
                }else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_DPAD_DOWN]=0;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_NUMPAD_4:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_LEFT]=0;
                }else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_DPAD_LEFT]=0;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_6:
                if(gp!=null){
                    gp.dPadKeyCode=true;
                    gp.trigger[GamePadState.BUTTON_DPAD_RIGHT]=0;
                }else if(rc!=null){
                    rc.trigger[RemoteState.BUTTON_DPAD_RIGHT]=0;
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * ES version for the GL context. It is the minimum onCreate accepts, and createSurface changes
     * it when switching between ES 1 and ES 2+.
     */
    int GLVersion=2;

    /**
     * Set from the ads initialisation callback; loadFullscreenAd checks it.
     */
    boolean mobileAdsInitalized=false;

    /**
     * Ad unit ID passed to InterstitialAd.load.
     */
    String interstitialId="ca-app-pub-0000000000000000/0000000000";
    InterstitialAd interstitial=null;



    private ConsentForm consentForm=null;

    /**
     * True unless this is a TV, or a form load finds that consent is not required.
     */
    boolean buttonLicenseNeeded=true;
    public boolean isButtonLicenseNeeded(){
        return buttonLicenseNeeded;
    }
    ConsentForm licenseScreen=null;
    ConsentInformation consentInformation=null;

    /**
     * If the cached status is NOT_REQUIRED, rendering starts at once. Otherwise the status is
     * refreshed: when a form is available it is loaded without forcing display, and in all other
     * cases, including failure, rendering starts.
     */
    public void loadConsentForm(){

        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        if(consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.NOT_REQUIRED){
            bstartListener=true;
            return;
        }
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm(false);
                            return;
                        }
                        bstartListener=true;
                        return;
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        bstartListener=true;
                        Log.e("","");
                        return;
                    }
                });

    }
    /**
     * Loads the consent form on the UI thread. Without forcing, the form is shown only when
     * consent is REQUIRED; e.g. an OBTAINED status starts rendering without showing anything. With
     * showLicenseScreen true it is always shown. Rendering starts once it is dismissed, and also
     * when loading fails.
     */
    public void loadForm(final boolean showLicenseScreen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.loadConsentForm(
                        MainActivity.this,
                        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                MainActivity.this.consentForm = consentForm;
                                Log.d("Tavi consent", Integer.toString(consentInformation.getConsentStatus()) + " " + Boolean.toString(showLicenseScreen));
                                    if (showLicenseScreen==false && consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                                            buttonLicenseNeeded = false;
                                        }
                                        bstartListener = true;
                                    } else {
                                        consentForm.show(
                                                MainActivity.this,
                                                new ConsentForm.OnConsentFormDismissedListener() {
                                                    @Override
                                                    public void onConsentFormDismissed(FormError formError) {
                                                        bstartListener = true;
                                                        return;
                                                    }
                                                }

                                        );
                                    }
                            }
                        },
                        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(FormError formError) {
                                bstartListener = true;
                            }
                        }
                );
            }
        });
    }







    float fpsTime=0;
    int fps=0;
    long lastTime=0;


    /**
     * Native entry points implemented in native-lib, loaded in the static block above; this one
     * also runs again on every onResume.
     */
    public native void initNativeGUI(AssetManager assetManager,float displayINchLen,float refreshRate);
    public native void onDestroyNative();
    public native void onPauseNative();
    /**
     * Polled every 10 ms by onPause until it returns true.
     */
    public native boolean isInPauseStateNative();
    public native void onResumeNative();
    public native void setupArchiveDir(String dirName );

    /**
     * Receives the initial surface size and device type; a nonzero result enables media key
     * handling.
     */
    public native int  onSurfaceCreatedNative(int glVersion,int width,int height,boolean hasTouch,boolean isTV);
    public native void onSurfaceChangedNative(int width,int height);
    public native void onDrawFrameNative();
    public native void onWindowFocusChangedNative(boolean hasFocus);

    /**
     * Called once per drawn frame with both pointers; the moved values are the deltas since the
     * previous frame's lockTouchEvents.
     */
    public native void updateNativeMouseInput(boolean touch0,int x0,int y0,float x0MovedValue,float y0MoveValue,boolean touch1,int x1,int y1,float x1MovedValue,float y1MoveValue);

    /**
     * Only key codes from alphabetic keyboards arrive here, from onKeyDown and onKeyUp.
     */
    public native void onKeyDownNative(int keycode);
    public native void onKeyUpNative(int keycode);

}
