/*
 * Turns a Prebid auction result into an ad the platform's mediation layer can show, and sets up
 * the Prebid SDK. initialize configures the account, server host, location sharing and timeout,
 * then starts the SDK and reports the outcome to the init listener. loadAdCreative checks that a
 * winning bid exists and picks a loader by the request's ad format, or for multi-format requests
 * by the winning bid's type. The banner and interstitial loaders keep their Prebid view or
 * controller in fields. They turn Prebid callbacks into the base class's loaded, error,
 * impression, click and dismiss handlers, and destroyAd releases both. The native loader only
 * reports an error.
 */
package com.almevia.prebidadapter

import android.content.Context

import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import com.almevia.msp.util.getBidder

import java.util.EnumSet

import org.prebid.mobile.AdSize
import org.prebid.mobile.Host
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.data.AdUnitFormat
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.exceptions.InitError
import org.prebid.mobile.api.rendering.BannerView
import org.prebid.mobile.api.rendering.listeners.BannerViewListener
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.bidding.display.InterstitialController
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import org.prebid.mobile.rendering.listeners.SdkInitializationListener
import org.prebid.mobile.rendering.models.AdPosition

/**
 * Defines an adapter class, `PrebidAdapter`, responsible for handling the integration of Prebid ad networks into the ad request process.
 *
 * Responsibilities:
 * - Loads ads from Prebid networks based on bidding results.
 * - Handles auction events and manages the lifecycle of the loaded ads.
 * - Provides an interface for the global advertising SDK to interact with the Prebid networks.
 */

class PrebidAdapter : AdNetworkAdapter() {

    /**
     * Holds the most recent banner; each banner load replaces it, and destroyAd detaches its
     * listener and destroys it.
     */
    private var bannerView: BannerView? = null
    /**
     * Read back by its own listener when the interstitial becomes ready, so it must be assigned
     * before the load starts.
     */
    private var interstitialController: InterstitialController? = null

    /**
     * Put at the start of each log message from this adapter so its lines can be picked out.
     */
    internal val tagPrefix = "[Adapter: Prebid]"
    override val adNetwork = AdNetwork.Prebid
    /**
     * Read from the inherited bidResponse, not from a parameter: getBidder reads the winning bid's
     * JSON. The name is "unknown" when there is no response, no winning bid, no JSON, or getBidder
     * yields null.
     */
    override val adNetworkName: String
        get() = bidResponse?.winningBid?.jsonString?.let { getBidder(it) } ?: "unknown"

    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        // The base implementation runs first, before the winning-bid check, so it runs even for
        // requests that then fail here.
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId,
            bidderInfo
        )

        val placementId = adRequest.placementId
        val winnerBid = bidResponse?.winningBid
        // Covers both a null bidResponse and a response without a winner; the error goes to the
        // auction listener and no creative load starts.
        if (winnerBid == null) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load prebid Ad: No Winning bid returned"
            )
            return
        }

        // Fixed formats pick their loader directly; INTERSTITIAL is reached only this way, since
        // multi-format requests route by bid type and have no interstitial branch.
        when (adRequest.adFormat) {
            AdFormat.BANNER -> {
                loadBannerAd(
                    context,
                    placementId,
                    winnerBid,
                    adRequest,
                    adListener,
                    auctionBidListener,
                    bidderPlacementId
                )
            }

            AdFormat.NATIVE -> {
                loadNativeAd(
                    context,
                    placementId,
                    winnerBid,
                    adRequest,
                    adListener,
                    auctionBidListener,
                    bidderPlacementId
                )
            }

            AdFormat.INTERSTITIAL -> {
                loadInterstitialAd(
                    context,
                    placementId,
                    winnerBid,
                    adRequest,
                    adListener,
                    auctionBidListener,
                    bidderPlacementId
                )
            }

            AdFormat.MULTI_FORMAT -> {
                // The winning bid's own type decides: "banner" loads a banner, "native" goes to
                // the native loader, and any other value, for example "video", is reported as
                // "Unsupported Ad type: video".
                val type = winnerBid.prebid.type
                when (type) {
                    "banner" -> {
                        loadBannerAd(
                            context,
                            placementId,
                            winnerBid,
                            adRequest,
                            adListener,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    }

                    "native" -> {
                        loadNativeAd(
                            context,
                            placementId,
                            winnerBid,
                            adRequest,
                            adListener,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    }

                    else -> {
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load prebid Ad: Unsupported Ad type: $type"
                        )
                    }
                }
            }

            else -> {
                // Any format not named above ends here, with the format included in the message.
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load prebid Ad: Unsupported Ad Format: " + adRequest.adFormat
                )
            }
        }
    }

    private fun loadBannerAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        // 320x50 is used when the request carries no size; otherwise the request's width and
        // height are copied, so 300x250 stays 300x250.
        var adSize = AdSize(320, 50)
        adRequest.adSize?.let {
            adSize = AdSize(it.width, it.height)
        }

        // The placement id passed here is the same value as placementId, which loadAdCreative read
        // from adRequest.
        this.bannerView = BannerView(context, adRequest.placementId, adSize)
        bannerView?.let {
            // The inherited bidResponse is set and the listener registered before requestAd, so
            // callbacks from the request find both in place.
            it.setBidResponse(bidResponse)
            it.setBannerListener(object : BannerViewListener {
                override fun onAdLoaded(bannerView: BannerView?) {
                    val ad = BannerAdView(bannerView!!, this@PrebidAdapter)
                    Logger.info("$tagPrefix Prebid banner ad loaded successfully.")
                    // The price comes from the inherited bidResponse and falls back to 0.0 when it
                    // has no winning bid, whereas the interstitial path uses winnerBid.price.
                    handleAdLoaded(
                        ad,
                        auctionBidListener,
                        bidderPlacementId,
                        placementId,
                        bidResponse?.winningBid?.price ?: 0.0
                    )
                }

                override fun onAdDisplayed(bannerView: BannerView?) {
                    handleAdImpression(adListener, adRequest)
                }

                override fun onAdClicked(bannerView: BannerView?) {
                    handleAdClicked(adListener, adRequest)
                }

                override fun onAdClosed(bannerView: BannerView?) {
                }

                // A render failure after a winning bid is reported to the auction listener, not to
                // adListener, the same way as a missing winner.
                override fun onAdFailed(bannerView: BannerView?, exception: AdException?) {
                    handleAdLoadError(
                        auctionBidListener,
                        bidderPlacementId,
                        "Failed to load Prebid banner Ad: ${exception?.message}"
                    )
                }

                override fun onBidResponse(bannerView: BannerView?) {
                }

            })
            it.requestAd()
        }
    }

    private fun loadNativeAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        // Native ads are never rendered: both the NATIVE format and a multi-format "native" bid
        // end in this logged and reported error.
        Logger.info("$tagPrefix Failed to load Prebid native Ad: not supported")
        handleAdLoadError(
            auctionBidListener,
            bidderPlacementId,
            "Failed to load Prebid native Ad: not supported"
        )
    }

    private fun loadInterstitialAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        Logger.info("$tagPrefix start to load prebid interstitial ads: $bidderPlacementId")
        // configId is the request's placement id; the unit accepts banner and video creatives and
        // is shown fullscreen.
        val adUnitConfig = AdUnitConfiguration().apply {
            configId = placementId
            adUnitFormats = EnumSet.of(
                AdUnitFormat.BANNER,
                AdUnitFormat.VIDEO
            )
            adPosition = AdPosition.FULLSCREEN
        }

        try {
            // The field is set before loadAd so the ready callback can read it; the listener
            // captures this request's listeners, ids and winning bid.
            interstitialController =
                InterstitialController(context, object : InterstitialControllerListener {
                    override fun onInterstitialReadyForDisplay() {
                        Logger.info("$tagPrefix successfully loaded Prebid interstitial ad")
                        // If destroyAd has cleared the controller by the time the ad is ready, no
                        // load is reported.
                        interstitialController?.let {
                            handleAdLoaded(
                                PrebidInterstitialAd(
                                    this@PrebidAdapter,
                                    it
                                ),
                                auctionBidListener,
                                bidderPlacementId,
                                placementId,
                                winnerBid.price
                            )
                        }
                    }

                    override fun onInterstitialFailedToLoad(e: AdException?) {
                        Logger.info("$tagPrefix Failed to load Prebid interstitial Ad: ${e?.message}")
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load Prebid interstitial Ad: ${e?.message}"
                        )
                    }

                    override fun onInterstitialClicked() {
                        handleAdClicked(adListener, adRequest)
                    }

                    override fun onInterstitialDisplayed() {
                        handleAdImpression(adListener, adRequest)
                    }

                    override fun onInterstitialClosed() {
                        handleAdDismissed(adListener, adRequest)
                    }
                })
            // Passes the inherited bidResponse rather than the parameter of loadAdCreative.
            interstitialController?.loadAd(adUnitConfig, bidResponse)
        } catch (e: AdException) {
            // An AdException thrown while building the controller or starting the load is logged
            // and reported the same way as an asynchronous load failure.
            Logger.info("$tagPrefix Failed to load Prebid interstitial Ad: ${e.message}")
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load Prebid interstitial Ad: ${e.message}"
            )
        }
    }

    fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {
    }

    fun destroyAd() {
        // destroy all loaded ads
        bannerView?.setBannerListener(null)
        // Because the listener was detached on the line above, destroying the banner cannot call
        // back into the handlers of an old request.
        bannerView?.destroy()
        interstitialController?.destroy()
        // Only the controller field is cleared; since its ready callback checks this field,
        // clearing it stops a late load report.
        interstitialController = null
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        super.initialize(initParams, adapterInitListener, context)

        // The account id and host URL come from the init parameters; the URL is stored on
        // Host.CUSTOM, which is then chosen as the server host.
        PrebidMobile.setPrebidServerAccountId(initParams.prebidAPIKey)
        Host.CUSTOM.setHostUrl(initParams.prebidHostUrl)
        PrebidMobile.setPrebidServerHost(Host.CUSTOM)
        // Location sharing is switched on for every initialization, with no parameter controlling
        // it.
        PrebidMobile.setShareGeoLocation(true)

        // Global timeout for Prebid requests.
        PrebidMobile.setTimeoutMillis(10_000)

        // All configuration above is applied before initializeSdk starts, and initialize returns
        // without waiting for the result.
        PrebidMobile.initializeSdk(context, object : SdkInitializationListener {
            override fun onSdkInit() {
                // Completion is signalled to the init listener from onSdkInit and onSdkFailedToInit.
                adapterInitListener.onComplete(
                    AdNetwork.Prebid,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }

            // The SDK's error text is used when present; otherwise the generic FAILURE message is
            // sent.
            override fun onSdkFailedToInit(error: InitError?) {
                adapterInitListener.onComplete(
                    AdNetwork.Prebid,
                    AdapterInitStatus.FAILURE,
                    error?.error ?: AdapterInitStatus.FAILURE.message
                )
            }
        })
    }
}
