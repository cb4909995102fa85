/*
 * Checks how PrebidBidLoader builds a bid request. addCustomTargeting filters and normalises host
 * params. createBannerParameters chooses the ad size. getAdNetwork maps hb_bidder to an AdNetwork.
 * Against a local server, loadBid puts bid tokens and device signals into the request, and with
 * request_nova_only it skips token fetching entirely. The pure checks use a loader without token
 * providers. The server test builds its own loader with three providers and counts their fetches.
 */
package com.almevia.prebidadapter

import com.almevia.msp.BidListener
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.BidTokenProvider
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.prebidadapter.HostSteps.bidResponse
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.AdSize
import org.prebid.mobile.api.original.PrebidRequest
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prebidserver.PrebidServer

@RunWith(RobolectricTestRunner::class)
class PrebidBidLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This loader has no token providers, which is enough for the checks that send nothing.
     */
    private val loader = PrebidBidLoader(context, null, null, null)

    @Test
    fun customTargetingDropsSkippedKeysEmptyListsAndNullsAndMakesSets() {
        val request = PrebidRequest()
        // One entry per case. use_controller and msp_ad_config are skipped keys. The genre list
        // has a duplicate and a number. There is an empty list and a null value. level is a plain
        // scalar.
        val params = mapOf(
            "use_controller" to true,
            "msp_ad_config" to "{}",
            "genre" to listOf("news", 1, "news"),
            "empty" to emptyList<String>(),
            "missing" to null,
            "level" to 3,
        )
        PrebidBidLoader.addCustomTargeting(request, params)
        // Traced: genre becomes {"news","1"}, since 1 becomes "1" and the duplicate collapses in
        // the set. level 3 becomes {"3"}. Every other entry is dropped.
        assertEquals(mapOf("genre" to setOf("news", "1"), "level" to setOf("3")), request.extData)
    }

    @Test
    fun bannerSizeIsTheRequestSizeElseTheScreenForInterstitialsElseTheFormatDefault() {
        // Reads the size set that createBannerParameters derives from an AdRequest with an
        // optional explicit size.
        fun sizes(format: AdFormat, adSize: com.almevia.msp.api.AdSize? = null) =
            loader.createBannerParameters(AdRequest(context, "p", format, adSize)).adSizes
        val screen = context.resources.configuration
        // Without a size, the format default applies: BANNER gets 320x50 and NATIVE gets 300x250.
        assertEquals(setOf(AdSize(320, 50)), sizes(AdFormat.BANNER))
        assertEquals(setOf(AdSize(300, 250)), sizes(AdFormat.NATIVE))
        // An interstitial with no size takes the screen size in dp from the configuration.
        assertEquals(setOf(AdSize(screen.screenWidthDp, screen.screenHeightDp)), sizes(AdFormat.INTERSTITIAL))
        // An explicit size wins even for an interstitial.
        assertEquals(setOf(AdSize(728, 90)), sizes(AdFormat.INTERSTITIAL, com.almevia.msp.api.AdSize(728, 90)))
    }

    @Test
    fun adNetworkFollowsHbBidderAndFallsBackToPrebid() {
        // Known hb_bidder values map to their networks. Any other bidder, appnexus here, counts as
        // Prebid.
        val networks = mapOf(
            "msp_nova" to AdNetwork.Nova,
            "msp_google" to AdNetwork.Google,
            "msp_moloco" to AdNetwork.Moloco,
            "audienceNetwork" to AdNetwork.Facebook,
            "appnexus" to AdNetwork.Prebid,
        )
        networks.forEach { (bidder, network) -> assertEquals(network, loader.getAdNetwork(bidResponse(bidder))) }
        // A response with no seatbid at all also falls back to Prebid.
        assertEquals(AdNetwork.Prebid, loader.getAdNetwork(BidResponse("{}")))
    }

    @Test
    fun tokensReachTheBidRequestUnlessTheRequestIsNovaOnly() {
        // Counts fetch calls across both loads, so the second load can prove that no fetch
        // happened.
        val fetches = AtomicInteger()
        // Each provider answers at once with a fixed token.
        fun tokens(token: String) = object : BidTokenProvider {
            override fun fetch(adRequest: AdRequest, callback: (String) -> Unit) {
                fetches.incrementAndGet()
                callback(token)
            }
        }
        // This loader shadows the field so that all three token sources are present.
        val loader = PrebidBidLoader(context, tokens("query-info"), tokens("fb-token"), tokens("moloco-token"))
        PrebidServer(listOf(PrebidServer.Bidder("appnexus", 1.0, "<p>ad</p>", "banner"))).use { server ->
            HostSteps.start(context, server)
            fun load(customParams: Map<String, Any>): org.json.JSONObject {
                var answered = false
                val listener = object : BidListener {
                    override fun onBidResponse(bidResponse: BidResponse, adNetwork: AdNetwork) {
                        answered = true
                    }

                    // Any error fails the test with its message.
                    override fun onError(msg: String) = throw AssertionError(msg)
                }
                // adParams is empty. request_nova_only travels in the AdRequest's customParams.
                loader.loadBid("placement-1", emptyMap(), listener, AdRequest(context, "p", AdFormat.BANNER, customParams = customParams))
                HostSteps.waitFor { answered }
                return server.lastRequest!!
            }
            val request = load(emptyMap())
            val data = request.getJSONArray("imp").getJSONObject(0).getJSONObject("ext").getJSONObject("data")
            // The Google and Moloco tokens go into imp[0].ext.data as one-element arrays.
            assertEquals("query-info", data.getJSONArray("query_info").getString(0))
            assertEquals("moloco-token", data.getJSONArray("moloco_bid_token").getString(0))
            // The Facebook token goes into user.buyeruid instead.
            assertEquals("fb-token", request.getJSONObject("user").getString("buyeruid"))
            val signals = listOf(
                DEVICE_SIGNAL_AVAILABLE_MEMORY, DEVICE_SIGNAL_FONT_SIZE, DEVICE_SIGNAL_IS_LOW_DATA_MODE, DEVICE_SIGNAL_IS_LOW_POWER_MODE,
                DEVICE_SIGNAL_ORIENTATION, DEVICE_SIGNAL_IS_IN_FOREGROUND, DEVICE_SIGNAL_TIMEZONE, "battery_level", "battery_status",
            )
            // filter keeps the list order, so equality means every signal key is present.
            assertEquals(signals, signals.filter { data.has(it) })
            // A count of 3 means one fetch per provider for the single request.
            assertEquals(3, fetches.get())

            val novaOnly = load(mapOf("request_nova_only" to true))
            val novaData = novaOnly.getJSONArray("imp").getJSONObject(0).getJSONObject("ext").getJSONObject("data")
            // A Nova-only request carries no tokens and no user object.
            assertFalse(novaData.has("query_info") || novaData.has("moloco_bid_token") || novaOnly.has("user"))
            // The count is unchanged at 3, so no provider was even asked.
            assertEquals(3, fetches.get())
        }
    }
}
