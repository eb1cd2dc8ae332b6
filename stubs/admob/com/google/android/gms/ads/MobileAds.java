/*
 * Stand-in for the AdMob SDK (stubs/, see README): only the members this app calls. No ad is ever
 * served; every load answers "no fill" through its callback.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
