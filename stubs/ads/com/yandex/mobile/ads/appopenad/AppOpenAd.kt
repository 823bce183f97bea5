// Stand-in for the Yandex Mobile Ads SDK, which is not served: every load answers "no ad".
package com.yandex.mobile.ads.appopenad

import android.app.Activity

interface AppOpenAd {
    fun setAdEventListener(listener: AppOpenAdEventListener?)
    fun show(activity: Activity)
}
