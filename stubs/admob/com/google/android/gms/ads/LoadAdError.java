/* Stand-in for the AdMob SDK (stubs/, see README): the "no fill" every load of the stand-in gives. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static LoadAdError noFill() {
        return new LoadAdError();
    }
}
