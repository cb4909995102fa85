// Stand-in for the Prebid Mobile SDK's ad unit configuration (org.prebid.mobile.configuration).
package org.prebid.mobile.configuration

import org.prebid.mobile.api.data.AdUnitFormat
import org.prebid.mobile.rendering.models.AdPosition

class AdUnitConfiguration {
    var configId: String? = null
    var adUnitFormats: Set<AdUnitFormat> = emptySet()
    var adPosition: AdPosition? = null
}
