// Stand-in for the Prebid Mobile SDK's ad positions (org.prebid.mobile.rendering.models).
package org.prebid.mobile.rendering.models

enum class AdPosition { FULLSCREEN }
