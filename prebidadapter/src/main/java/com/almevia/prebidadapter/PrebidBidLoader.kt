/*
 * Builds and sends one Prebid demand request for a placement and reports the outcome through a
 * BidListener. Unless the request asks for Nova only, loadBid first gathers Google, Facebook and
 * Moloco bid tokens concurrently on the IO dispatcher. makeBidRequest then merges those tokens,
 * caller parameters, install and user data, test parameters, adapter SDK versions and device
 * signals into one map. That map becomes Prebid ext data. The winning bidder's hb_bidder targeting
 * value is mapped to an AdNetwork for the listener.
 */
package com.almevia.prebidadapter

import android.Manifest
import android.content.Context
import android.text.TextUtils
import androidx.annotation.RequiresPermission
import com.almevia.msp.BidListener
import com.almevia.msp.BidLoader
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.BidTokenProvider
import com.almevia.msp.adapter.fetchAsync
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.util.Logger
import com.almevia.msp.util.UserId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.prebid.mobile.AdSize
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.NativeAdUnit
import org.prebid.mobile.NativeAsset
import org.prebid.mobile.NativeDataAsset
import org.prebid.mobile.NativeEventTracker
import org.prebid.mobile.NativeImageAsset
import org.prebid.mobile.NativeParameters
import org.prebid.mobile.NativeTitleAsset
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.api.original.PrebidAdUnit
import org.prebid.mobile.api.original.PrebidRequest
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * The three token providers go to BidLoader, and the fetch helpers below read them back. A null
 * provider means that network contributes an empty token.
 */
class PrebidBidLoader(
    val context: Context?,
    googleQueryInfoFetcher: BidTokenProvider?,
    facebookBidTokenProvider: BidTokenProvider?,
    molocoBidTokenProvider: BidTokenProvider?,
) : BidLoader(googleQueryInfoFetcher, facebookBidTokenProvider, molocoBidTokenProvider) {

    /**
     * The size is picked in three stages, and each later stage overrides the earlier ones. BANNER
     * starts at 320x50 and any other format at 300x250. INTERSTITIAL then switches to the screen
     * size in dp. A non-null adRequest.adSize beats both. For example, an interstitial on a
     * 411x891 dp screen with no adSize gets 411x891.
     */
    fun createBannerParameters(adRequest: AdRequest): BannerParameters {
        val adSize = if (adRequest.adFormat == AdFormat.BANNER) {
            AdSize(320, 50)
        } else {
            AdSize(300, 250)
        }.run {
            if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                // This needs a non-null context for interstitials; with a null context the !!
                // throws.
                val config = context!!.resources.configuration
                AdSize(config.screenWidthDp, config.screenHeightDp)
            } else {
                null
            } ?: this
        }.run {
            val requestSize = adRequest.adSize
            if (requestSize != null) {
                AdSize(requestSize.width, requestSize.height)
            } else {
                null
            } ?: this
        }
        return BannerParameters().apply {
            // Exactly one size is offered per request.
            adSizes = setOf(adSize)
        }
    }

    /**
     * Every asset is marked required: a title of up to 90 characters, an icon, a main image, and
     * sponsored, description and CTA text. The impression tracker allows both image and JS
     * methods.
     */
    fun createNativeParameters() =
        NativeParameters(
            listOf<NativeAsset>(
                NativeTitleAsset().apply {
                    length = 90
                    required = true
                },
                NativeImageAsset(50, 50, 50, 50).apply {
                    imageType = NativeImageAsset.IMAGE_TYPE.ICON
                    required = true
                },
                NativeImageAsset(382, 200, 382, 200).apply {
                    imageType = NativeImageAsset.IMAGE_TYPE.MAIN
                    required = true
                },
                NativeDataAsset().apply {
                    dataType = NativeDataAsset.DATA_TYPE.SPONSORED
                    required = true
                },
                NativeDataAsset().apply {
                    required = true
                    dataType = NativeDataAsset.DATA_TYPE.DESC
                },
                NativeDataAsset().apply {
                    required = true
                    dataType = NativeDataAsset.DATA_TYPE.CTATEXT
                }
            )
        ).apply {
            val trackers = mutableListOf<NativeEventTracker.EVENT_TRACKING_METHOD>().apply {
                add(NativeEventTracker.EVENT_TRACKING_METHOD.IMAGE)
                add(NativeEventTracker.EVENT_TRACKING_METHOD.JS)
            }
            try {
                addEventTracker(
                    NativeEventTracker(
                        NativeEventTracker.EVENT_TYPE.IMPRESSION,
                        trackers
                    )
                )
            } catch (exception: Exception) {
                // Requests go out without the impression tracker if it can't be built
            }
            contextType = NativeAdUnit.CONTEXT_TYPE.CONTENT_CENTRIC
            placementType = NativeAdUnit.PLACEMENTTYPE.CONTENT_FEED
        }

    /**
     * A Boolean true request_nova_only sends the request at once on the calling thread with no
     * tokens. Otherwise the tokens are fetched in the background and the request is sent from that
     * coroutine.
     */
    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    override fun loadBid(
        placementId: String, adParams: Map<String, Any>,
        bidListener: BidListener,
        adRequest: AdRequest,
    ) {
        // Only a Boolean true matches here; a string "true" falls through to token fetching.
        if (adRequest.customParams.get("request_nova_only") == true) {
            makeBidRequest(placementId, adRequest, bidListener, null, null, null)
            return
        }
        val scope = CoroutineScope(Dispatchers.IO)
        val timeout = 10_000L
        scope.launch {
            val (queryInfo, fbBidToken, molocoBidToken) = fetchBidTokens(adRequest, timeout)
            // Mind the order: makeBidRequest takes the Facebook token before the Google query
            // info, unlike the Triple.
            makeBidRequest(placementId, adRequest, bidListener, fbBidToken, queryInfo, molocoBidToken)
        }
    }

    /**
     * All three async blocks start before the first await, so the fetches overlap. The total wait
     * is bounded by the slowest one, at most about timeout. A fetch that times out yields null,
     * and the Triple order is Google, Facebook, Moloco.
     */
    private suspend fun fetchBidTokens(adRequest: AdRequest, timeout: Long): Triple<String?, String?, String?> =
        coroutineScope {
            val queryInfoDeferred = async(Dispatchers.IO) {
                withTimeoutOrNull(timeout) {
                    fetchGoogleBidToken(adRequest)
                }
            }
            val fbResultDeferred = async(Dispatchers.IO) {
                withTimeoutOrNull(timeout) {
                    fetchFacebookBidToken(adRequest)
                }
            }
            val molocoResultDeferred = async(Dispatchers.IO) {
                withTimeoutOrNull(timeout) {
                    fetchMolocoBidToken(adRequest)
                }
            }
            Triple(queryInfoDeferred.await(), fbResultDeferred.await(), molocoResultDeferred.await())
        }

    /**
     * A missing provider yields "", while a timeout yields null. makeBidRequest skips both for
     * query_info and moloco_bid_token.
     */
    private suspend fun fetchGoogleBidToken(adRequest: AdRequest) =
        googleQueryInfoFetcher?.fetchAsync(adRequest) ?: ""

    private suspend fun fetchFacebookBidToken(adRequest: AdRequest) =
        facebookBidTokenProvider?.fetchAsync(adRequest) ?: ""

    private suspend fun fetchMolocoBidToken(adRequest: AdRequest) =
        molocoBidTokenProvider?.fetchAsync(adRequest) ?: ""

    /**
     * A missing winning bid, missing targeting or unknown bidder all fall back to
     * AdNetwork.Prebid.
     */
    fun getAdNetwork(bidResponse: BidResponse): AdNetwork {
        return when(bidResponse.winningBid?.prebid?.targeting?.get("hb_bidder")) {
            "msp_nova" -> AdNetwork.Nova
            "msp_google" -> AdNetwork.Google
            "msp_moloco" -> AdNetwork.Moloco
            "audienceNetwork" -> AdNetwork.Facebook
            else -> AdNetwork.Prebid
        }
    }

    private fun makeBidRequest(
        placementId: String,
        adRequest: AdRequest,
        bidListener: BidListener,
        fbBidToken: String?,
        queryInfo: String?,
        molocoBidToken: String?
    ) {
        // TargetingParams keeps the buyer id globally, so this value, null included, also applies
        // to later requests.
        TargetingParams.setBuyerId(fbBidToken)
        val adUnit = PrebidAdUnit(placementId)
        val prebidRequest = PrebidRequest()
        // Banner parameters are set for every format; native ones are added alongside for NATIVE
        // and MULTI_FORMAT.
        prebidRequest.bannerParameters = createBannerParameters(adRequest)
        if (adRequest.adFormat == AdFormat.MULTI_FORMAT || adRequest.adFormat == AdFormat.NATIVE) {
            prebidRequest.nativeParameters = createNativeParameters()
        }
        if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
            prebidRequest.setInterstitial(true)
        }
        // Working on a copy leaves adRequest.customParams untouched.
        val customParams = adRequest.customParams.toMutableMap()
        if (!TextUtils.isEmpty(queryInfo)) {
            // The !! holds because isEmpty is false only for a non-null, non-empty string.
            customParams["query_info"] = queryInfo!!
        }
        if (!molocoBidToken.isNullOrEmpty()) {
            customParams["moloco_bid_token"] = molocoBidToken
        }
        // A user_id supplied by the caller wins. The cached id is used only when one exists.
        if (!customParams.containsKey("user_id")) {
            UserId.cachedUserId?.apply {
                customParams["user_id"] = this
            }
        }
        if (!customParams.containsKey("app_install_time")) {
            customParams["app_install_time"] = getAppInstallTime(adRequest.context)
        }
        // test is always overwritten with testParams serialized as a JSON object string.
        customParams["test"] = JSONObject(adRequest.testParams).toString()

        MSPManager.getAdapterMetadataMap()?.apply {
            // Each key's name is lowercased; for instance, a key named Moloco becomes "moloco".
            // The whole entry is skipped when the metadata map is null.
            val sdkVersions = toList().associate {
                it.first.name.lowercase() to it.second.sdkVersion
            }
            customParams["adn_sdk_versions"] = JSONObject(sdkVersions).toString()
        }
        // The device signals are written unconditionally, so they replace caller values under the
        // same keys.
        customParams[DEVICE_SIGNAL_AVAILABLE_MEMORY] = getAvailableMemory(adRequest.context)
        customParams[DEVICE_SIGNAL_FONT_SIZE] = getFontSize(adRequest.context)
        customParams[DEVICE_SIGNAL_IS_LOW_DATA_MODE] = getIsLowDataMode(adRequest.context)
        customParams[DEVICE_SIGNAL_IS_LOW_POWER_MODE] = getIsLowPowerMode(adRequest.context)
        customParams[DEVICE_SIGNAL_ORIENTATION] = getOrientation(adRequest.context)
        customParams[DEVICE_SIGNAL_IS_IN_FOREGROUND] = getIsInForeground()
        customParams[DEVICE_SIGNAL_TIMEZONE] = getDeviceTimezone()
        // This call adds its battery entries straight into customParams.
        getBatteryStatus(adRequest.context, customParams)
        // This must run after every entry is in place, because extData is built from a snapshot of
        // the map.
        addCustomTargeting(prebidRequest, customParams)
        Logger.verbose("PrebidBidLoader. send bid request $prebidRequest with custom params: ${customParams}")
        // Each callback makes exactly one listener call: onBidResponse with the mapped network
        // when a response exists, otherwise onError with the result code and message.
        adUnit.fetchDemand(prebidRequest) { result, message ->
            Logger.verbose("PrebidBidLoader. Bid response received. price: ${result.bidResponse?.winningBid?.price}")
            result.bidResponse?.apply {
                bidListener.onBidResponse(this, getAdNetwork(this))
            } ?: run {
                bidListener.onError("${result.resultCode}. $message")
            }
        }
    }

    companion object {

        /**
         * This replaces extData wholesale. Skip-listed keys, null values and empty lists are
         * dropped. Lists become sets of strings, so duplicates collapse. Other values become
         * one-element sets. For example, tags=["a","b","a"], n=3 and use_controller=true give
         * tags={"a","b"} and n={"3"}.
         */
        fun addCustomTargeting(prebidRequest: PrebidRequest, params: Map<String, Any?>) {
            val parametersToSkip = setOf(
                "google_multi_format_enabled",
                "google_ads_multi_content_urls",
                "google_ad_content_url",
                "use_controller",
                "video_play_inline_enabled",
                "popup_cta_enabled",
                "image_scale_type",
                "sharable",
                "msp_ad_config",
            )
            prebidRequest.extData = params.mapNotNull { (key, value) ->
                if (key in parametersToSkip) {
                    return@mapNotNull null
                } else {
                    if (value is List<*>) {
                        if (value.isNotEmpty()) {
                            return@mapNotNull key to value.map { it.toString() }.toHashSet()
                        } else {
                            return@mapNotNull null
                        }
                    }
                    // Only non-list values reach this check.
                    if (value == null) {
                        return@mapNotNull null
                    } else {
                        return@mapNotNull key to hashSetOf(value.toString())
                    }
                }
            }.toMap()
        }
    }

}
