/* Stand-in for the AdMob SDK (stubs/, see README): an error that the app only receives. */
package com.google.android.gms.ads;

public class AdError {
}
