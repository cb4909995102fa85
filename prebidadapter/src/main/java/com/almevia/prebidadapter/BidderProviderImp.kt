/*
 * Picks a Bidder for a BidderInfo by its name. Only the name "msp" gets the reflectively built
 * PrebidBidder; every other name gets a DefaultBidder wrapping the same info.
 */
package com.almevia.prebidadapter

import com.almevia.msp.auction.Bidder
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.auction.BidderProvider
import com.almevia.msp.auction.DefaultBidder

internal class BidderProviderImp : BidderProvider {

    companion object {
        private const val PREBID_BIDDER_CLASS_NAME = "com.almevia.prebidadapter.PrebidBidder"
    }

    override fun getBidder(bidderInfo: BidderInfo): Bidder? {
        return if (bidderInfo.name == "msp") {
            // Any exception thrown while loading the class or building the instance is caught, and
            // getBidder then returns null.
            runCatching {
                val clazz = Class.forName(PREBID_BIDDER_CLASS_NAME).kotlin
                createInstanceWithParameters(clazz, bidderInfo) as? Bidder
            }.getOrNull()
        } else {
            DefaultBidder(bidderInfo)
        }
    }
}
