/*
 * Starts the app-wide singletons when the process starts and closes most of them in roughly
 * reverse order on terminate. The running Application is published through _instance so that the
 * other objects can read it during their own setup.
 */
package p.app

import android.app.Application
import com.bumptech.glide.request.target.ViewTarget
import com.google.android.gms.ads.MobileAds
import p.common.LogDog
import p.common.Monitor
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.net.MyNetwork
import p.ui.R

class PApp : Application() {
  override fun onCreate() {
    super.onCreate()
    // Set before the init calls because LogDog.myinit and MyPref.myInit both read _instance.
    _instance = this
    LogDog.myinit()
    Util.myinit()
    MyPref.myInit()
    Util.setServerTimeZone(-6)
    DB.myinit()
    MyNetwork.myInit(this)
    Monitor.schedule(this)
    ViewTarget.setTagId(R.id.glide_tag)

    MobileAds.initialize(
      this,
      "ca-app-pub-0000000000000000~0000000000")
  }


  companion object {
    const val TAG = "PApp"
    var _instance: PApp? = null
  }

  override fun onTerminate() {
    super.onTerminate()
    LogDog.i("PApp", "PApp terminating...")
    MyNetwork.myClose()
    DB.myclose()
    MyPref.myClose()
    Util.myclose()
    LogDog.myclose()
    _instance = null
  }
}
