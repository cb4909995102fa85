// Stand-in for the host mediation SDK (com.almevia.msp), which can't be had here: the manager, the
// provider and loader types and the ad cache that the Prebid adapter module plugs into. Plain:
// only what the module calls.
package com.almevia.msp

import android.content.Context
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.BidTokenProvider
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.auction.BidderProvider
import com.almevia.msp.util.Logger
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class AdapterMetadata(val sdkVersion: String) {
    var initStatus: AdapterInitStatus? = null
}

object MSPManager {
    var bidLoaderProvider: BidLoaderProvider? = null
    var adNetworkAdapterProvider: AdNetworkAdapterProvider? = null
    var bidderProvider: BidderProvider? = null
    var mesTracker: MesTracker? = null
    var ppid: String? = null
        private set
    private var adapterMetadata: Map<AdNetwork, AdapterMetadata>? = null

    /** Initializes every adapter the provider gives; the listener hears once all have reported. */
    fun init(initParams: InitializationParameters, listener: MSPInitListener, context: Context, initStartTime: Long) {
        mesTracker = MesTracker()
        val adapters = AdNetwork.values().mapNotNull { network ->
            adNetworkAdapterProvider?.getAdNetworkAdapter(network)?.let { network to it }
        }.toMap()
        val metadata = adapters.mapValues { (_, adapter) ->
            AdapterMetadata(adapter.javaClass.`package`?.implementationVersion ?: "unknown")
        }
        adapterMetadata = metadata
        var pending = adapters.size
        if (pending == 0) listener.onComplete()
        adapters.values.forEach {
            it.initialize(initParams, object : AdapterInitListener {
                override fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String) {
                    Logger.info("$adNetwork initialized: $status ($message) after ${System.currentTimeMillis() - initStartTime} ms")
                    metadata[adNetwork]?.initStatus = status
                    if (--pending == 0) listener.onComplete()
                }
            }, context)
        }
    }

    fun getAdapterMetadataMap(): Map<AdNetwork, AdapterMetadata>? = adapterMetadata

    fun setPpid(ppid: String) {
        this.ppid = ppid
    }

    fun showMediationDebugger(context: Context) {
        adapterMetadata?.forEach { (network, metadata) ->
            Logger.info("Mediation debugger: $network sdk ${metadata.sdkVersion}, init status ${metadata.initStatus ?: "pending"}")
        }
    }
}

interface AdNetworkAdapterProvider {
    fun getAdNetworkAdapter(adNetwork: AdNetwork): AdNetworkAdapter?
}

abstract class BidLoader(
    val googleQueryInfoFetcher: BidTokenProvider?,
    val facebookBidTokenProvider: BidTokenProvider?,
    val molocoBidTokenProvider: BidTokenProvider?,
) {
    abstract fun loadBid(placementId: String, adParams: Map<String, Any>, bidListener: BidListener, adRequest: AdRequest)
}

interface BidListener {
    fun onBidResponse(bidResponse: BidResponse, adNetwork: AdNetwork)
    fun onError(msg: String)
}

object AdCache {
    private val ads = mutableMapOf<String, MSPAd>()

    fun put(bidderPlacementId: String, ad: MSPAd) {
        ads[bidderPlacementId] = ad
    }

    fun peakAd(bidderPlacementId: String): MSPAd? = ads[bidderPlacementId]
}
