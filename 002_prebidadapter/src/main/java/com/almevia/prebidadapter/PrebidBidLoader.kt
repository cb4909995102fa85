/*
 * Runs a Prebid bid request for one placement and reports the outcome to a BidListener. loadBid
 * either goes straight to makeBidRequest or first chains the Google query-info fetch and then the
 * Facebook bid-token fetch. makeBidRequest builds banner and, where needed, native parameters,
 * then merges the caller's custom params with SDK-derived values. addCustomTargeting turns that
 * map into extension data, and fetchDemand's callback maps the winning bidder to an AdNetwork via
 * getAdNetwork.
 */
package com.almevia.prebidadapter

import android.content.Context
import com.google.gson.Gson
import com.almevia.msp.BidListener
import com.almevia.msp.BidLoader
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.FacebookBidTokenListener
import com.almevia.msp.adapter.FacebookBidTokenProvider
import com.almevia.msp.adapter.GoogleQueryInfoFetcher
import com.almevia.msp.adapter.GoogleQueryInfoListener
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.util.Logger
import com.almevia.msp.util.UserId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
 * Implementation of [BidLoader] for Prebid.
 */
class PrebidBidLoader(
    val context: Context?,
    googleQueryInfoFetcher: GoogleQueryInfoFetcher?,
    facebookBidTokenProvider: FacebookBidTokenProvider,
) : BidLoader(googleQueryInfoFetcher!!, facebookBidTokenProvider) {

    companion object {
        /**
         * Flattens values into string sets and drops the three skipped keys, empty lists and
         * nulls. For example, {"a": [1, 1, 2], "b": 5, "c": null} becomes {"a": {"1", "2"}, "b":
         * {"5"}}.
         */
        fun addCustomTargeting(prebidRequest: PrebidRequest, params: Map<String, Any?>) {
            val keysToSkip = setOf(
                "google_multi_format_enabled",
                "google_ads_multi_content_urls",
                "google_ad_content_url"
            )
            val customTargeting = mutableMapOf<String, HashSet<String>>()
            for ((key, value) in params) {
                if (key in keysToSkip) continue // skip these keys

                if (value is List<*>) {
                    if (value.isNotEmpty()) {
                        customTargeting[key] = HashSet(value.map({ it.toString() }).toList())
                    }
                } else if (value != null) {
                    customTargeting[key] = hashSetOf(value.toString())
                }
            }
            prebidRequest.setExtData(customTargeting)
        }
    }

    override fun loadBid(
        placementId: String,
        adParams: Map<String, Any?>,
        bidListener: BidListener,
        adRequest: AdRequest
    ) {
        // Only a Boolean true enables this path; a String "true" or any other value falls through
        // to the full Google and Facebook flow.
        val novaOnlyBidding = adRequest.customParams["request_nova_only"] == true
        if (novaOnlyBidding) {
            // Fetch ads only from Nova. Don't make bid requests to meta and Google.
            makeBidRequest(placementId, adRequest, bidListener, null, null)
        } else {
            // The steps are strictly ordered: query info, then the bid token on an IO coroutine,
            // then the request. If either listener never calls onComplete, no bid request is sent
            // and bidListener receives no callback.
            googleQueryInfoFetcher.fetch(object : GoogleQueryInfoListener {
                override fun onComplete(queryInfo: String) {
                    Logger.verbose("PrebidBidLoader. google queryInfo received: " + queryInfo)
                    CoroutineScope(Dispatchers.IO).launch {
                        facebookBidTokenProvider.fetch(object : FacebookBidTokenListener {
                            override fun onComplete(bidToken: String) {
                                makeBidRequest(placementId, adRequest, bidListener, bidToken, queryInfo)
                            }
                        }, adRequest.context as Context)
                    }
                }
            }, adRequest)
        }
    }

    private fun makeBidRequest(
        placementId: String,
        adRequest: AdRequest,
        bidListener: BidListener,
        bidToken: String?,
        queryInfo: String?
    ) {
        // This runs before every request, so the Nova-only path sets the buyer id to null instead
        // of reusing the token from an earlier call.
        TargetingParams.setBuyerId(bidToken)

        val adUnit = PrebidAdUnit(placementId)
        val prebidRequest = PrebidRequest()
        // Banner parameters are set for every format; native parameters are added only for
        // MULTI_FORMAT and NATIVE.
        prebidRequest.setBannerParameters(createBannerParameters(adRequest))

        if (adRequest.getAdFormat() == AdFormat.MULTI_FORMAT ||
            adRequest.getAdFormat() == AdFormat.NATIVE) {
            prebidRequest.setNativeParameters(createNativeParameters())
        }

        if (adRequest.getAdFormat() == AdFormat.INTERSTITIAL) {
            prebidRequest.setInterstitial(true)
        }

        // Create custom parameters map and send as targeting
        // Add SDK specific custom parameters
        val customParams: MutableMap<String, Any?> = adRequest.customParams.toMutableMap()
        // Both null and empty query info are left out, which matches the Nova-only path passing
        // null.
        if (!queryInfo.isNullOrEmpty()) {
            customParams["query_info"] = queryInfo
        }

        // A user_id supplied by the caller takes precedence; the cached id fills the key only when
        // it is absent and non-null.
        if (!customParams.containsKey("user_id")) {
            val mUserId = UserId.getCachedUserId()
            if (mUserId != null) {
                customParams["user_id"] = mUserId
            }
        }

        val gson = Gson()

        // Test params travel as one JSON string, and only when the host app's BuildConfig.DEBUG
        // reads true.
        if (isDebugBuild()) {
            val testParamsJson = gson.toJson(adRequest.testParams)
            customParams["test"] = testParamsJson
        }

        MSPManager.getAdapterMetadataMap()?.let {
            // Each key's name is lowercased and paired with its sdkVersion, and the whole map is
            // serialized to a single JSON string value.
            val adNetworkSdkVersions = it.map { entry -> entry.key.name.lowercase() to entry.value.sdkVersion }.toMap()
            customParams["adn_sdk_versions"] = gson.toJson(adNetworkSdkVersions)
        }
        // The safe cast passes null to getAppInstallTime when the request context is not a
        // Context.
        customParams["app_install_timestamp"] = getAppInstallTime(adRequest.context as? Context)
        // Every merged value goes through addCustomTargeting, so the JSON strings above each
        // arrive as a single-element set.
        addCustomTargeting(prebidRequest, customParams)

        Logger.verbose("PrebidBidLoader. send bid request " + prebidRequest + " with custom params: " + customParams)
        // A null bidResponse is reported as an error built from the result code and message;
        // otherwise the response is forwarded together with the network resolved from its winning
        // bid.
        adUnit.fetchDemand(prebidRequest) { bidInfo, message ->
            Logger.verbose("PrebidBidLoader. Bid response received. price: " + bidInfo.bidResponse?.winningBid?.price)
            val bidResponse = bidInfo.bidResponse
            if (bidResponse != null) {
                bidListener.onBidResponse(bidResponse, getAdNetwork(bidResponse))
            } else {
                bidListener.onError(bidInfo.resultCode.toString() + ". " + message)
            }
        }
    }

    /**
     * Requests six required assets (title, icon, main image, sponsored, description and
     * call-to-action text) for a content-centric feed placement.
     */
    fun createNativeParameters(): NativeParameters {
        val assets = ArrayList<NativeAsset>()
        // Add native required assets
        val title = NativeTitleAsset()
        title.setLength(90)
        title.setRequired(true)
        assets.add(title)

        // The icon passes 50 for all four size arguments; the main image below passes 382 by 200
        // twice.
        val icon = NativeImageAsset(50, 50, 50, 50)
        icon.setImageType(NativeImageAsset.IMAGE_TYPE.ICON)
        icon.setRequired(true)
        assets.add(icon)

        val image = NativeImageAsset(382, 200, 382, 200)
        image.setImageType(NativeImageAsset.IMAGE_TYPE.MAIN)
        image.setRequired(true)
        assets.add(image)

        val sponsored = NativeDataAsset()
        sponsored.setDataType(NativeDataAsset.DATA_TYPE.SPONSORED)
        sponsored.setRequired(true)
        assets.add(sponsored)

        val body = NativeDataAsset()
        body.setRequired(true)
        body.setDataType(NativeDataAsset.DATA_TYPE.DESC)
        assets.add(body)

        val cta = NativeDataAsset()
        cta.setRequired(true)
        cta.setDataType(NativeDataAsset.DATA_TYPE.CTATEXT)
        assets.add(cta)

        val nativeParams = NativeParameters(assets)

        // Impression tracking via image and JS
        val method = ArrayList<NativeEventTracker.EVENT_TRACKING_METHOD>()
        method.add(NativeEventTracker.EVENT_TRACKING_METHOD.IMAGE)
        method.add(NativeEventTracker.EVENT_TRACKING_METHOD.JS)
        // Any exception while building the tracker is swallowed, and the parameters are then
        // returned without an impression tracker.
        try {
            val imp = NativeEventTracker(NativeEventTracker.EVENT_TYPE.IMPRESSION, method)
            nativeParams.addEventTracker(imp)
        } catch (e: Exception) {}

        nativeParams.setContextType(NativeAdUnit.CONTEXT_TYPE.CONTENT_CENTRIC)
        nativeParams.setPlacementType(NativeAdUnit.PLACEMENTTYPE.CONTENT_FEED)
        return nativeParams
    }

    fun createBannerParameters(adRequest: AdRequest): BannerParameters {
        // The size is picked in order: 320x50 for BANNER, 300x250 otherwise, and the screen size
        // in dp for INTERSTITIAL. An explicit request size then overrides all of these, so an
        // interstitial that asks for 320x480 sends 320x480.
        var adSize: AdSize? = if (adRequest.adFormat == AdFormat.BANNER) AdSize(320, 50) else AdSize(300, 250)
        if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
            // Interstitial uses the full screen size
            val config = context!!.resources.configuration
            adSize = AdSize(config.screenWidthDp, config.screenHeightDp)
        }

        // Check if requested adSize is explicitly provided and use that adSize
        adRequest.getAdSize()?.let {
            adSize = AdSize(it.getWidth(), it.getHeight())
        }

        val bannerParams = BannerParameters()
        // The set always holds exactly one size.
        val sizeList: MutableSet<AdSize?> = HashSet()
        sizeList.add(adSize)
        bannerParams.setAdSizes(sizeList)
        return bannerParams
    }

    fun getAdNetwork(bidResponse: BidResponse): AdNetwork {
        val winningBid = bidResponse.getWinningBid()
        val targeting = winningBid?.prebid?.targeting
        // An hb_bidder value that is missing, non-matching or from an absent winning bid falls
        // through to AdNetwork.Prebid.
        when (targeting?.get("hb_bidder") as String?) {
            "audienceNetwork" -> return AdNetwork.Facebook
            "msp_google" -> return AdNetwork.Google
            "msp_nova" -> return AdNetwork.Nova
        }
        return AdNetwork.Prebid
    }

    private fun isDebugBuild(): Boolean {
        return try {
            // Reads the static DEBUG field of the package's BuildConfig class by reflection; a
            // missing class or field, or a null context, yields false.
            val clazz = Class.forName(context!!.applicationContext.packageName + ".BuildConfig")
            val field = clazz.getField("DEBUG")
            field.getBoolean(null)
        } catch (e: Exception) {
            false
        }
    }

}
