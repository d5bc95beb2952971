/* Stand-in for Google Mobile Ads, which is not served: only what MainActivity calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
