/*
 * Drives the mediation SDK the way a host app would, shared by the tests and the example. start()
 * installs the module through MSP.init and blocks until the init listener fires. requestBid() asks
 * MSPManager's bidder provider for the "msp" bidder and blocks until an Outcome receives a bid or
 * an error. Both waits go through waitFor(), which turns asynchronous callbacks into a bounded
 * blocking loop over Robolectric's main looper. start() must run before requestBid(), because the
 * bidder provider it uses is installed by MSP.init.
 */
package com.almevia.prebidadapter

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.auction.AuctionBid
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prebidserver.PrebidServer

/** The host's steps, shared by the tests and the example: init, a bid request, waiting for callbacks. */
object HostSteps {

    /** Idles the main looper until done(), for 10 s at most; with no argument it idles it once. */
    fun waitFor(done: () -> Boolean = { true }) {
        // The deadline is fixed once, 10 000 ms from the first call, so repeated passes do not
        // extend it.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs every task queued on the main looper so far, so callbacks posted to the main
            // thread are delivered before done() is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // The default done() is always true, so a bare waitFor() idles once and returns
            // without sleeping.
            if (done()) return
            // This check comes after done(). A result that arrives in the last pass before the
            // deadline still counts; otherwise an IllegalStateException ends the wait.
            check(System.currentTimeMillis() < end) { "no answer within 10 s" }
            // Gives work on other threads time to finish and post to the looper before the next
            // idle.
            Thread.sleep(10)
        }
    }

    fun start(context: Context, server: PrebidServer) {
        // The listener sets this flag, and waitFor polls it.
        var initialized = false
        val listener = object : MSPInitListener {
            override fun onComplete() {
                initialized = true
            }
        }
        // skipInit = false makes MSP.init run the full init. MSPTest shows that the default (true)
        // never calls the listener, so without this argument the wait below would time out after
        // 10 s.
        MSP.init(context, InitializationParameters("account-1", server.auctionUrl), listener, skipInit = false)
        // This also returns when init fails. PrebidAdapterTest starts against a closed server and
        // then reads status FAILURE.
        waitFor { initialized }
    }

    /** Asks the "msp" bidder from MSPManager, as the host does; gives the AuctionBid or the error text. */
    fun requestBid(adRequest: AdRequest, adListener: AdListener): Any {
        // A fresh Outcome per request keeps an earlier result from ending this wait.
        val outcome = Outcome()
        // MSPTest shows that "msp" yields a PrebidBidder. Its bidderPlacementId
        // "msp-<placementId>" is also the AdCache key, for example "msp-banner-1". The !!
        // operators throw if MSP.init has not installed the providers.
        MSPManager.bidderProvider!!.getBidder(BidderInfo("msp", "msp-${adRequest.placementId}"))!!
            .requestBid(adRequest, outcome, adListener)
        waitFor { outcome.value != null }
        // The value is either an AuctionBid or the error String.
        return outcome.value!!
    }

    /**
     * Keeps only the latest callback's value. A later callback overwrites an earlier one.
     */
    class Outcome : AuctionBidListener {
        var value: Any? = null

        override fun onSuccess(bid: AuctionBid) {
            value = bid
        }

        override fun onError(error: String) {
            value = error
        }
    }

    /** Taps the creative of the interstitial on screen, then closes it, as its user would. */
    fun tapAndCloseInterstitial() {
        // The most recent dialog is the interstitial opened by show(activity).
        val dialog = ShadowDialog.getLatestDialog()
        val creative = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // A single ACTION_UP at (0,0) is enough for PrebidAdapterTest to see a click.
        creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        dialog.dismiss()
        // Idles after dismissing so the dismissed callback arrives before the caller checks
        // events.
        waitFor()
    }

    /**
     * Builds the smallest response the adapter reads: one seatbid with one bid at price 1.0,
     * markup, ext.prebid.type and targeting.hb_bidder. For example, bidResponse("msp_google") maps
     * to AdNetwork.Google in PrebidBidLoaderTest.
     */
    fun bidResponse(hbBidder: String, type: String = "banner") = BidResponse(
        """{"seatbid":[{"bid":[{"price":1.0,"adm":"<p>ad</p>","ext":{"prebid":{"type":"$type","targeting":{"hb_bidder":"$hbBidder"}}}}]}]}"""
    )
}
