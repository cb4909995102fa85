// Stand-in for the Prebid Mobile SDK's interstitial renderer (org.prebid.mobile.rendering.bidding.display),
// plain: the winning bid's markup in a full-screen Dialog.
package org.prebid.mobile.rendering.bidding.display

import android.app.Dialog
import android.content.Context
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.creativeView
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener

class InterstitialController(private val context: Context, private val listener: InterstitialControllerListener) {
    private var adm: String? = null
    private var dialog: Dialog? = null

    fun loadAd(config: AdUnitConfiguration, bidResponse: BidResponse?) {
        adm = bidResponse?.winningBid?.adm
        if (adm == null) {
            listener.onInterstitialFailedToLoad(AdException("No winning bid with markup for ${config.configId}"))
        } else {
            // Ready is reported at once, without loading the markup, whereas Prebid Mobile's
            // controller first renders the creative and reports ready only after it has loaded.
            listener.onInterstitialReadyForDisplay()
        }
    }

    fun show() {
        val markup = adm ?: return
        dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(creativeView(context, markup) { listener.onInterstitialClicked() })
            setOnShowListener { listener.onInterstitialDisplayed() }
            setOnDismissListener { listener.onInterstitialClosed() }
            show()
        }
    }

    fun destroy() {
        dialog?.dismiss()
        dialog = null
    }
}
