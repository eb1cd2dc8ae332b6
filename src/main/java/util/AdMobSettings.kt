package util

object AdMobSettings {

    /** Whether interstitial requests ask for test ads; the editor turns this off before a load. */
    var testInterstitial = false
        private set

    fun setTestInter(test: Boolean) {
        testInterstitial = test
    }
}
