// Plays the host SDK's part, and no more: starts the Prebid Server stand-in, installs the adapter
// module with MSP.init and runs the host's bid requests through MSPManager's providers.
// Run: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
import android.Manifest
import android.app.Activity
import android.os.BatteryManager
import com.almevia.msp.MSPManager
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.almevia.msp.auction.AuctionBid
import com.almevia.prebidadapter.HostSteps
import com.almevia.prebidadapter.MSP
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prebidserver.PrebidServer

/**
 * Runs the whole host flow once under Robolectric and prints what happens. It first grants the
 * network-state permission and sets the emulated battery. It then starts a local PrebidServer with
 * three bidders, starts the module through HostSteps.start and requests a banner, an interstitial
 * and a native ad. The banner and the interstitial are shown so that their callbacks print, and
 * the tracked events are printed at the end. A second server with no bidders then repeats init and
 * one banner request to show the empty path. All results go to stdout, and nothing is asserted.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Robolectric's setup() takes the activity through create, start and resume. The activity then
     * serves as the Context of every AdRequest, as the window that holds the banner, and as the
     * parent of the interstitial dialog.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * This listener only prints. The placementId in each line tells which request a callback
     * belongs to.
     */
    private val adListener = object : AdListener {
        override fun onAdImpression(adRequest: AdRequest) = println("  impression: ${adRequest.placementId}")
        override fun onAdClicked(adRequest: AdRequest) = println("  click: ${adRequest.placementId}")
        override fun onAdDismissed(adRequest: AdRequest) = println("  dismissed: ${adRequest.placementId}")
    }

    @Test
    fun run() {
        // The host app declares ACCESS_NETWORK_STATE, as the module's manifest asks.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // The emulated device's battery: 80 %, charging.
        shadowOf(activity.getSystemService(BatteryManager::class.java)).apply {
            // UtilsTest shows getBatteryStatus turning a capacity of 85 into battery_level "0.85".
            // So this value is what the battery signal in the ext data printed below is read from.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        }
        // HostSteps.requestBid waits for these bids. The banner and the interstitial take banner
        // bids, so appnexus at 1.20 beats rubicon at 0.85. PrebidBidLoaderTest maps hb_bidder
        // msp_nova to AdNetwork.Nova. PrebidAdapterTest shows that such a winner ends in the error
        // "adNetwork Adapter is null for network: Nova", so the native request prints an error,
        // not an AuctionBid.
        PrebidServer(
            listOf(
                PrebidServer.Bidder("appnexus", 1.20, "<p>appnexus creative</p>", "banner"),
                PrebidServer.Bidder("rubicon", 0.85, "<p>rubicon creative</p>", "banner"),
                PrebidServer.Bidder("msp_nova", 2.40, "<p>nova native</p>", "native"),
            )
        ).use { server ->
            start(server)
            // This is set after start(), because MSP.init installs the module first. MSPTest shows
            // the value landing in MSPManager.ppid.
            MSP.setPpid("example-ppid")
            MSP.showMediationDebugger(activity)

            (request(AdFormat.BANNER, "home-banner", mapOf("section" to listOf("news", "sport"))) as? BannerAdView)?.let {
                // Attaching the banner and then idling the looper is what makes the impression
                // callback fire. PrebidAdapterTest asserts exactly this.
                activity.setContentView(it.view)
                HostSteps.waitFor()
            }
            // lastRequest is the last JSON body the server received, here the banner's. Its
            // imp[0].ext.data carries the custom params, device signals and bid tokens.
            // PrebidBidLoaderTest shows lists turned into sets of strings, so "section" is sent as
            // news and sport. The null-safe chain prints null if any level is absent.
            println("Ext data of the banner's bid request: ${server.lastRequest?.getJSONArray("imp")?.getJSONObject(0)?.getJSONObject("ext")?.getJSONObject("data")}")
            (request(AdFormat.INTERSTITIAL, "level-end") as? InterstitialAd)?.let {
                // The looper is idled after show() so the impression is delivered before the tap.
                // The later tap and close then print click and dismissed, in that order.
                it.show(activity)
                HostSteps.waitFor()
                HostSteps.tapAndCloseInterstitial()
            }
            // The result is ignored. The Nova winner yields an error, so there is no ad to show.
            request(AdFormat.NATIVE, "feed-native")
            // If mesTracker is null, nothing is printed.
            printEvents()
        }
        // The run starts again from init against a server that has no bidders. PrebidAdapterTest
        // shows that an answering server still gives init status SUCCESS.
        PrebidServer(emptyList()).use { server ->
            println("Host restarts against a Prebid Server with no bidders")
            start(server)
            // No bidder answers, so this prints the NO_BIDS error text rather than an AuctionBid.
            request(AdFormat.BANNER, "home-banner")
            printEvents()
        }
    }

    private fun start(server: PrebidServer) {
        HostSteps.start(activity, server)
        // There is one line per adapter, with its init status. A null map prints nothing.
        MSPManager.getAdapterMetadataMap()?.forEach { (network, metadata) -> println("Init: $network ${metadata.initStatus}") }
    }

    /**
     * Returns the loaded ad for an AuctionBid and null for an error text. Callers use the null
     * return to skip showing an ad. customParams defaults to empty, so only the banner call sends
     * targeting.
     */
    private fun request(format: AdFormat, placementId: String, customParams: Map<String, Any> = emptyMap()): MSPAd? {
        println("Request $format for $placementId")
        val outcome = HostSteps.requestBid(AdRequest(activity, placementId, format, customParams = customParams), adListener)
        if (outcome is AuctionBid) {
            println("  AuctionBid: ${outcome.bidderPlacementId} at ${outcome.price}, ${outcome.ad.javaClass.simpleName} from ${outcome.ad.adapter.adNetworkName}")
        } else {
            println("  error: $outcome")
        }
        return (outcome as? AuctionBid)?.ad
    }

    private fun printEvents() {
        // Each tracked event prints with its fields, such as error_code. A null tracker prints
        // nothing.
        MSPManager.mesTracker?.events?.forEach { println("  tracked ${it.name}: ${it.fields}") }
    }
}
