/*
 * Wraps a loaded Prebid InterstitialController as a platform InterstitialAd; show forwards to the
 * controller and does not pass the activity on.
 */
package com.almevia.prebidadapter

import android.app.Activity

import com.almevia.msp.api.InterstitialAd

import org.prebid.mobile.rendering.bidding.display.InterstitialController

class PrebidInterstitialAd(
    adapter: PrebidAdapter, private val interstitialAd: InterstitialController
) : InterstitialAd(adapter) {
    override fun show(activity: Activity) {
        interstitialAd.show()
    }
}
