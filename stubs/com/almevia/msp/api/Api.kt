// Stand-in for the host mediation SDK's public API (com.almevia.msp.api): requests, formats,
// listeners and the ad types that adapters hand back.
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import com.almevia.msp.adapter.AdNetworkAdapter

interface MSPInitializationParameters

interface MSPInitListener {
    fun onComplete()
}

enum class AdFormat { BANNER, NATIVE, INTERSTITIAL, MULTI_FORMAT }

class AdSize(val width: Int, val height: Int)

class AdRequest(
    val context: Context,
    val placementId: String,
    val adFormat: AdFormat,
    val adSize: AdSize? = null,
    val customParams: Map<String, Any> = emptyMap(),
    val testParams: Map<String, Any> = emptyMap(),
)

interface AdListener {
    fun onAdImpression(adRequest: AdRequest)
    fun onAdClicked(adRequest: AdRequest)
    fun onAdDismissed(adRequest: AdRequest)
}

abstract class MSPAd(val adapter: AdNetworkAdapter)

class BannerAdView(val view: View, adapter: AdNetworkAdapter) : MSPAd(adapter)

abstract class InterstitialAd(adapter: AdNetworkAdapter) : MSPAd(adapter) {
    abstract fun show(activity: Activity)
}

abstract class NativeAd(adapter: AdNetworkAdapter) : MSPAd(adapter)
