// Stand-in for the ads SDK: not the real library. It only offers what the app calls, and does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {
        // nothing to set up in the stand-in
    }
}
