// Stand-in for the host mediation SDK's adapter API (com.almevia.msp.adapter): the networks, the
// base class that network adapters extend, their init types and the bid token provider.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.AdCache
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.MSPInitializationParameters
import com.almevia.msp.auction.AuctionBid
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

enum class AdNetwork { Google, Prebid, Facebook, Nova, Unity, InMobi, MobileFuse, Mintegral, PubMatic, Moloco, Amazon }

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Adapter initialized"),
    FAILURE("Adapter failed to initialize"),
}

interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

class InitializationParameters(val prebidAPIKey: String, val prebidHostUrl: String) : MSPInitializationParameters

abstract class AdNetworkAdapter {
    abstract val adNetwork: AdNetwork
    open val adNetworkName: String
        get() = adNetwork.name
    var bidResponse: BidResponse? = null

    open fun initialize(initParams: InitializationParameters, adapterInitListener: AdapterInitListener, context: Context) {
        Logger.info("initializing adapter of $adNetwork")
    }

    open fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo,
    ) {
        this.bidResponse = bidResponse
    }

    fun handleAdLoaded(ad: MSPAd, auctionBidListener: AuctionBidListener, bidderPlacementId: String, placementId: String, price: Double) {
        Logger.info("$adNetworkName ad loaded for $placementId at $price")
        AdCache.put(bidderPlacementId, ad)
        auctionBidListener.onSuccess(AuctionBid(bidderPlacementId, ad, price))
    }

    fun handleAdLoadError(auctionBidListener: AuctionBidListener, bidderPlacementId: String, message: String) {
        Logger.info("$adNetwork ad load failed for $bidderPlacementId: $message")
        auctionBidListener.onError(message)
    }

    fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) = adListener.onAdImpression(adRequest)

    fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) = adListener.onAdClicked(adRequest)

    fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) = adListener.onAdDismissed(adRequest)
}

/** A network's bid token source: one asynchronous fetch. */
interface BidTokenProvider {
    fun fetch(adRequest: AdRequest, callback: (String) -> Unit)
}

suspend fun BidTokenProvider.fetchAsync(adRequest: AdRequest): String =
    suspendCancellableCoroutine { continuation -> fetch(adRequest) { continuation.resume(it) } }
