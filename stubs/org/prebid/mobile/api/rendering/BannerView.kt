// Stand-in for the Prebid Mobile SDK's banner renderer (org.prebid.mobile.api.rendering), plain:
// the winning bid's markup in a WebView.
package org.prebid.mobile.api.rendering

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import org.prebid.mobile.AdSize
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.listeners.BannerViewListener
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class BannerView(context: Context, val configId: String, val adSize: AdSize) : FrameLayout(context) {
    private var bidResponse: BidResponse? = null
    private var listener: BannerViewListener? = null

    fun setBidResponse(bidResponse: BidResponse?) {
        this.bidResponse = bidResponse
    }

    fun setBannerListener(listener: BannerViewListener?) {
        this.listener = listener
    }

    /**
     * No request is sent here: only a bid response set beforehand is shown, while Prebid Mobile's
     * BannerView fetches its own bid from the Prebid Server.
     */
    fun requestAd() {
        val adm = bidResponse?.winningBid?.adm
        if (adm == null) {
            listener?.onAdFailed(this, AdException("No winning bid with markup for $configId"))
            return
        }
        addView(creativeView(context, adm) { listener?.onAdClicked(this) })
        listener?.onAdLoaded(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onAdDisplayed(this)
    }

    fun destroy() {
        removeAllViews()
    }
}

/** A WebView showing the markup; a touch that ends on it counts as a click. */
internal fun creativeView(context: Context, adm: String, onClick: () -> Unit) = WebView(context).apply {
    loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) onClick()
        false
    }
}
