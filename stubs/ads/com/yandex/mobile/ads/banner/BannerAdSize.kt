// Stand-in for the Yandex Mobile Ads SDK, which is not served: every load answers "no ad".
package com.yandex.mobile.ads.banner

import android.content.Context

/** Размер баннера в dp. */
class BannerAdSize(val width: Int, val height: Int) {
    companion object {
        fun sticky(context: Context, width: Int) = BannerAdSize(width, 50)
        fun inline(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}
