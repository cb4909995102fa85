/*
 * Answers each bid request by handing it to a PrebidAdLoader, passing the base Bidder's
 * bidderPlacementId and the request's context.
 */
package com.almevia.prebidadapter

import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.Bidder
import com.almevia.msp.auction.BidderInfo

/**
 * Bidder that requests ads through the Prebid ad loader.
 *
 * @param bidderInfo Information about the bidder.
 *
 */

class PrebidBidder(private val bidderInfo: BidderInfo) : Bidder(bidderInfo) {

    override fun requestBid(
        adRequest: AdRequest,
        bidListener: AuctionBidListener,
        adListener:AdListener
    ) {
        // A new loader is created for each request, so no loader state carries over between
        // requests.
        val prebidAdLoader = PrebidAdLoader()
        prebidAdLoader.loadAd(
            bidderPlacementId,
            bidListener,
            adRequest.context,
            adRequest,
            adListener,
            bidderInfo
        )
    }
}
