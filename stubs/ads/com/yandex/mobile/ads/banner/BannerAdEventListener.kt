// Stand-in for the Yandex Mobile Ads SDK, which is not served: every load answers "no ad".
package com.yandex.mobile.ads.banner

import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onImpression(data: ImpressionData?)
    fun onAdClicked()
}
