/* Stand-in for Google Mobile Ads, which is not served: only what MainActivity calls. */
package com.google.android.gms.ads;

public class AdError {
}
