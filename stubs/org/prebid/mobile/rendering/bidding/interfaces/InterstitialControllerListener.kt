// Stand-in for the Prebid Mobile SDK's interstitial listener (org.prebid.mobile.rendering.bidding.interfaces).
package org.prebid.mobile.rendering.bidding.interfaces

import org.prebid.mobile.api.exceptions.AdException

interface InterstitialControllerListener {
    fun onInterstitialReadyForDisplay()
    fun onInterstitialFailedToLoad(e: AdException?)
    fun onInterstitialClicked()
    fun onInterstitialDisplayed()
    fun onInterstitialClosed()
}
