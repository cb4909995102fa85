// Stand-in for the Prebid Mobile SDK's ad unit formats (org.prebid.mobile.api.data).
package org.prebid.mobile.api.data

enum class AdUnitFormat { BANNER, VIDEO }
