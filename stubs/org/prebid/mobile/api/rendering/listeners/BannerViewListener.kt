// Stand-in for the Prebid Mobile SDK's banner listener (org.prebid.mobile.api.rendering.listeners).
package org.prebid.mobile.api.rendering.listeners

import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.BannerView

interface BannerViewListener {
    fun onAdLoaded(bannerView: BannerView?)
    fun onAdDisplayed(bannerView: BannerView?)
    fun onAdClicked(bannerView: BannerView?)
    fun onAdClosed(bannerView: BannerView?)
    fun onAdFailed(bannerView: BannerView?, exception: AdException?)
    fun onBidResponse(bannerView: BannerView?)
}
