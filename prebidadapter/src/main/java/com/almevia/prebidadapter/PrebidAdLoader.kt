/*
 * Runs one bid-then-creative load. loadAd gets the current BidLoader from MSPManager and asks it
 * for a bid. When a bid response names an ad network, loadAd looks up that network's adapter and
 * has it load the creative. It passes the adapter a wrapped listener that records a MES ad
 * response before forwarding success or error. A failed bid request or a missing adapter also
 * records a failed response. The ad request itself is tracked once loadBid returns.
 */
package com.almevia.prebidadapter

import android.content.Context
import com.almevia.mes.android.MesTracker
import com.almevia.mes.protos.ErrorCode
import com.almevia.msp.AdCache
import com.almevia.msp.BidListener
import com.almevia.msp.BidLoader
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.auction.AuctionBid
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import com.almevia.msp.util.MesTrackerExt.trackAdRequest
import com.almevia.msp.util.MesTrackerExt.trackAdResponse
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

internal class PrebidAdLoader {

    /**
     * Replaced on every loadAd call with whatever provider is registered at that moment.
     */
    private var bidLoader: BidLoader? = null
    /**
     * Overwritten on each bid response, so after several loads it holds only the adapter for the
     * latest response.
     */
    var adNetworkAdapter: AdNetworkAdapter? = null

    fun loadAd(
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderInfo: BidderInfo,
    ) {
        // Latency for both success and failure tracking is measured from this point, before the
        // bid request is made.
        val adResponseStartTime = System.currentTimeMillis()
        bidLoader = MSPManager.bidLoaderProvider?.bidLoader
        Logger.verbose("[Bidder: Prebid] sending bid request for bidderPlacementId: $bidderPlacementId")
        // If no bidLoaderProvider is registered, bidLoader is null, no bid is requested and no
        // listener is called, yet the ad request below is still tracked.
        bidLoader?.loadBid(
            bidderPlacementId,
            emptyMap(),
            object : BidListener {
                override fun onBidResponse(
                    bidResponse: BidResponse,
                    adNetwork: AdNetwork,
                ) {
                    Logger.info("[Bidder: Prebid] Loading creative from adNetwork: $adNetwork ...")
                    adNetworkAdapter = MSPManager.adNetworkAdapterProvider?.getAdNetworkAdapter(adNetwork)
                    // Wraps the caller's listener so each outcome of the creative load is tracked
                    // before the caller hears of it.
                    val extendedAuctionBidListener = object : AuctionBidListener {
                        override fun onSuccess(bid: AuctionBid) {
                            // Reads the ad back from AdCache by placement id, so the adapter must
                            // have cached it before calling onSuccess or this records a failure.
                            trackAdResponse(bid.bidderPlacementId, adRequest, bidResponse, adResponseStartTime)
                            auctionBidListener.onSuccess(bid)
                        }

                        override fun onError(error: String) {
                            trackAdResponseFailed(adRequest, bidResponse, adResponseStartTime, error)
                            auctionBidListener.onError(error)
                        }
                    }
                    if (adNetworkAdapter != null) {
                        adNetworkAdapter?.loadAdCreative(bidResponse, extendedAuctionBidListener, context, adRequest, adListener, bidderPlacementId, bidderInfo)
                    } else {
                        val errorMsg = "[Bidder: Prebid] adNetwork Adapter is null for network: $adNetwork"
                        trackAdResponseFailed(adRequest, bidResponse, adResponseStartTime, errorMsg)
                        auctionBidListener.onError(errorMsg)
                        Logger.info("[Bidder: Prebid] adNetwork Adapter is null for network: $adNetwork")
                    }
                }

                // There is no bid response here, so tracking gets null for it; the caller's
                // message is prefixed, while the tracked message is the raw one.
                override fun onError(msg: String) {
                    auctionBidListener.onError("[Bidder: Prebid] Prebid bid request error: $msg")
                    Logger.info("[Bidder: Prebid] Prebid bid request error: $msg")
                    trackAdResponseFailed(adRequest, null, adResponseStartTime, msg)
                }
            },
            adRequest,
        )
        Logger.verbose("[Bidder: Prebid] track ad request event")
        // Runs right after loadBid returns, which does not depend on whether a bid response has
        // arrived yet.
        MSPManager.mesTracker?.trackAdRequest(adRequest)
    }

    /**
     * A cache miss for the placement becomes a failed response with a fixed message, even though
     * the creative load reported success.
     */
    fun trackAdResponse(bidderPlacementId: String, adRequest: AdRequest, bidResponse: BidResponse, adResponseStartTime: Long) {
        val ad = AdCache.peakAd(bidderPlacementId)
        if (ad == null) {
            trackAdResponseFailed(adRequest, bidResponse, adResponseStartTime, "Failed to get ad from cache")
        } else {
            trackAdResponseSuccess(adRequest, bidResponse, ad, adResponseStartTime)
        }
    }

    private fun trackAdResponseSuccess(adRequest: AdRequest, bidResponse: BidResponse, ad: MSPAd, adResponseStartTime: Long) {
        Logger.verbose("[Bidder: Prebid] track ad response success event")
        // Elapsed milliseconds since loadAd started; for example, a start of 1000 and a current
        // time of 1250 give 250, then the value is narrowed to Int.
        val latencyMs = System.currentTimeMillis() - adResponseStartTime
        MSPManager.mesTracker?.trackAdResponse(
            adRequest,
            bidResponse,
            ad,
            latencyMs.toInt(),
            ErrorCode.ERROR_CODE_SUCCESS,
        )
    }

    /**
     * Every failure, whatever its cause, is recorded with ERROR_CODE_NO_FILL and no ad; only
     * errorMessage tells the causes apart, and it may be null.
     */
    fun trackAdResponseFailed(adRequest: AdRequest, bidResponse: BidResponse?, adResponseStartTime: Long, errorMessage: String? = null) {
        Logger.verbose("[Bidder: Prebid] track ad response failed event. errorMessage = $errorMessage")
        val latencyMs = System.currentTimeMillis() - adResponseStartTime
        MSPManager.mesTracker?.trackAdResponse(
            adRequest,
            bidResponse,
            null,
            latencyMs.toInt(),
            ErrorCode.ERROR_CODE_NO_FILL,
            errorMessage,
        )
    }
}
