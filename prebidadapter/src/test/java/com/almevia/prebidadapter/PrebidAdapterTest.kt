/*
 * Exercises PrebidAdapter two ways. Some tests go through a local PrebidServer via HostSteps,
 * covering init status, banner and interstitial delivery with their callbacks, and no-fill errors
 * with their tracked error codes. Others call loadAdCreative directly with hand-built BidResponses
 * to check format routing, the error texts and destroyAd. Callback names collect in adEvents, so
 * tests can assert both which callbacks fired and their order.
 */
package com.almevia.prebidadapter

import android.app.Activity
import com.almevia.mes.protos.ErrorCode
import com.almevia.msp.AdCache
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.auction.AuctionBid
import com.almevia.msp.auction.BidderInfo
import com.almevia.prebidadapter.HostSteps.bidResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.rendering.BannerView
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import prebidserver.PrebidServer

@RunWith(RobolectricTestRunner::class)
class PrebidAdapterTest {
    /**
     * The activity is needed to attach banners and to show interstitials.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit builds a new instance per test, so the list starts empty in each one.
     */
    private val adEvents = mutableListOf<String>()
    private val adListener = object : AdListener {
        override fun onAdImpression(adRequest: AdRequest) {
            adEvents += "impression"
        }

        override fun onAdClicked(adRequest: AdRequest) {
            adEvents += "click"
        }

        override fun onAdDismissed(adRequest: AdRequest) {
            adEvents += "dismiss"
        }
    }
    /**
     * Prices differ so the winner is unambiguous: appnexus at 1.5 must beat rubicon at 0.5.
     */
    private val bannerBidders = listOf(
        PrebidServer.Bidder("appnexus", 1.5, "<p>appnexus</p>", "banner"),
        PrebidServer.Bidder("rubicon", 0.5, "<p>rubicon</p>", "banner"),
    )

    /**
     * Reads error_code of the last tracked event. The !! throws if no init has installed a
     * tracker.
     */
    private fun lastTrackedErrorCode() = MSPManager.mesTracker!!.events.last().fields["error_code"]

    @Test
    fun initializeReportsSuccessOnceTheServerAnswersAndFailureWhenItDoesNot() {
        // use{} closes the server only after start() returns, so init sees a server that answers.
        PrebidServer(emptyList()).use { HostSteps.start(activity, it) }
        assertEquals(AdapterInitStatus.SUCCESS, MSPManager.getAdapterMetadataMap()!![AdNetwork.Prebid]!!.initStatus)
        // The server is closed before start(), so init cannot reach it and reports FAILURE.
        // start() still returns because the listener completes on failure too.
        HostSteps.start(activity, PrebidServer(emptyList()).apply { close() })
        assertEquals(AdapterInitStatus.FAILURE, MSPManager.getAdapterMetadataMap()!![AdNetwork.Prebid]!!.initStatus)
    }

    @Test
    fun bannerBidEndsInACachedTrackedAuctionBidFromTheHighestBidder() {
        PrebidServer(bannerBidders).use { server ->
            HostSteps.start(activity, server)
            // An error String instead of an AuctionBid would make this cast throw, failing the
            // test.
            val bid = HostSteps.requestBid(AdRequest(activity, "banner-1", AdFormat.BANNER), adListener) as AuctionBid
            assertEquals(1.5, bid.price, 0.0)
            // The key "msp-banner-1" is the bidderPlacementId that HostSteps.requestBid builds
            // from placement "banner-1".
            assertSame(bid.ad, AdCache.peakAd("msp-banner-1"))
            // The network name comes from the winning hb_bidder, not from AdNetwork.Prebid.
            assertEquals("appnexus", bid.ad.adapter.adNetworkName)
            assertEquals(ErrorCode.ERROR_CODE_SUCCESS, lastTrackedErrorCode())
            // handleAdLoaded logs "<network name> ad loaded for <placementId> at <price>". Here
            // that is appnexus, banner-1 and 1.5.
            assertTrue(ShadowLog.getLogsForTag("MSP").any { it.msg == "appnexus ad loaded for banner-1 at 1.5" })
            val request = server.lastRequest!!
            // The publisher id is the account key that HostSteps.start passes to MSP.init.
            assertEquals("account-1", request.getJSONObject("app").getJSONObject("publisher").getString("id"))
            val format = request.getJSONArray("imp").getJSONObject(0).getJSONObject("banner").getJSONArray("format").getJSONObject(0)
            // No size is set on the AdRequest, so the banner falls back to 320x50, as in
            // PrebidBidLoaderTest.
            assertEquals(320 to 50, format.getInt("w") to format.getInt("h"))

            // The impression fires only once the view is attached and the looper has run. A click
            // or dismiss here would break the equality below.
            activity.setContentView((bid.ad as BannerAdView).view)
            HostSteps.waitFor()
            assertEquals(listOf("impression"), adEvents)
        }
    }

    @Test
    fun interstitialIsDisplayedClickedAndDismissed() {
        PrebidServer(bannerBidders).use { server ->
            HostSteps.start(activity, server)
            val bid = HostSteps.requestBid(AdRequest(activity, "interstitial-1", AdFormat.INTERSTITIAL), adListener) as AuctionBid
            // instl = 1 is the OpenRTB flag for an interstitial impression.
            assertEquals(1, server.lastRequest!!.getJSONArray("imp").getJSONObject(0).getInt("instl"))
            (bid.ad as PrebidInterstitialAd).show(activity)
            HostSteps.waitFor()
            HostSteps.tapAndCloseInterstitial()
            // The order follows HostSteps: show, then tap, then dismiss.
            assertEquals(listOf("impression", "click", "dismiss"), adEvents)
        }
    }

    @Test
    fun noBidAndAWinnerWithoutAdapterEndInTheCallersErrorTrackedAsNoFill() {
        // There is only one bidder, offering native. The native request wins it with network Nova,
        // which has no adapter. The banner request gets no bid, since no banner bidder exists.
        PrebidServer(listOf(PrebidServer.Bidder("msp_nova", 2.0, "<p>nova</p>", "native"))).use { server ->
            HostSteps.start(activity, server)
            // The prefix "[Bidder: Prebid]" is added on the bidder's error path.
            assertEquals(
                "[Bidder: Prebid] adNetwork Adapter is null for network: Nova",
                HostSteps.requestBid(AdRequest(activity, "native-1", AdFormat.NATIVE), adListener)
            )
            // A winner without an adapter is tracked as no fill, not as a separate error.
            assertEquals(ErrorCode.ERROR_CODE_NO_FILL, lastTrackedErrorCode())
            // The NO_BIDS message names the bidder placement id "msp-banner-1", not "banner-1".
            assertEquals(
                "[Bidder: Prebid] Prebid bid request error: NO_BIDS. No bids for msp-banner-1",
                HostSteps.requestBid(AdRequest(activity, "banner-1", AdFormat.BANNER), adListener)
            )
            assertEquals(ErrorCode.ERROR_CODE_NO_FILL, lastTrackedErrorCode())
        }
    }

    /**
     * No server is involved. outcome.value is read straight after the call with no waitFor, so
     * each path tested must call back before loadAdCreative returns, or null is returned.
     */
    private fun loadCreative(adapter: PrebidAdapter, format: AdFormat, bidResponse: BidResponse?): Any? {
        val outcome = HostSteps.Outcome()
        // "bp" is the bidder placement id. The AdRequest's own placement is "p", which the error
        // texts quote.
        adapter.loadAdCreative(bidResponse, outcome, activity, AdRequest(activity, "p", format), adListener, "bp", BidderInfo("msp", "bp"))
        return outcome.value
    }

    @Test
    fun loadAdCreativeRoutesByFormatAndMultiFormatByBidType() {
        fun load(format: AdFormat, bidResponse: BidResponse?) = loadCreative(PrebidAdapter(), format, bidResponse)
        // A null response fails before the format is checked.
        assertEquals("Failed to load prebid Ad: No Winning bid returned", load(AdFormat.BANNER, null))
        // The NATIVE format is refused even when the bid itself is a banner.
        assertEquals("Failed to load Prebid native Ad: not supported", load(AdFormat.NATIVE, bidResponse("appnexus")))
        // With MULTI_FORMAT, ext.prebid.type picks the path. Native is refused, video is
        // unsupported, and only banner loads.
        assertEquals("Failed to load Prebid native Ad: not supported", load(AdFormat.MULTI_FORMAT, bidResponse("appnexus", "native")))
        assertEquals("Failed to load prebid Ad: Unsupported Ad type: video", load(AdFormat.MULTI_FORMAT, bidResponse("appnexus", "video")))
        assertTrue(load(AdFormat.MULTI_FORMAT, bidResponse("appnexus", "banner")) is AuctionBid)
        // The bid has a price but no adm. It counts as no winning bid with markup, and the error
        // names the placement "p".
        assertEquals(
            "Failed to load Prebid banner Ad: No winning bid with markup for p",
            load(AdFormat.BANNER, BidResponse("""{"seatbid":[{"bid":[{"price":1.0}]}]}"""))
        )
    }

    @Test
    fun destroyAdDetachesAndEmptiesTheBanner() {
        // This adapter is created directly, without MSP.init, and loads its banner from a bid
        // built in memory.
        val adapter = PrebidAdapter()
        val bid = loadCreative(adapter, AdFormat.BANNER, bidResponse("appnexus")) as AuctionBid
        val bannerView = (bid.ad as BannerAdView).view as BannerView
        // Destroying before attaching means the view never shows anything. After attach and idle
        // it has no children, and no impression fires.
        adapter.destroyAd()
        activity.setContentView(bannerView)
        HostSteps.waitFor()
        assertEquals(0, bannerView.childCount)
        assertEquals(emptyList<String>(), adEvents)
    }
}
