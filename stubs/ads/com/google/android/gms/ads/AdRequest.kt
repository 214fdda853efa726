// Stand-in for the ads SDK: not the real library. An ad request that carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
