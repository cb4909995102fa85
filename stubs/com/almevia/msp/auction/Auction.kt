// Stand-in for the host mediation SDK's auction types (com.almevia.msp.auction). The host's own
// bidders are not rebuilt: DefaultBidder only reports that it can't bid here.
package com.almevia.msp.auction

import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd

class AuctionBid(val bidderPlacementId: String, val ad: MSPAd, val price: Double)

interface AuctionBidListener {
    fun onSuccess(bid: AuctionBid)
    fun onError(error: String)
}

class BidderInfo(val name: String, val bidderPlacementId: String)

abstract class Bidder(bidderInfo: BidderInfo) {
    val bidderPlacementId: String = bidderInfo.bidderPlacementId

    abstract fun requestBid(adRequest: AdRequest, bidListener: AuctionBidListener, adListener: AdListener)
}

interface BidderProvider {
    fun getBidder(bidderInfo: BidderInfo): Bidder?
}

class DefaultBidder(bidderInfo: BidderInfo) : Bidder(bidderInfo) {
    private val name = bidderInfo.name

    override fun requestBid(adRequest: AdRequest, bidListener: AuctionBidListener, adListener: AdListener) {
        bidListener.onError("Bidder $name is not available in this host stand-in")
    }
}
