/*
 * Shows at most one announcement dialog per call by walking a fixed list of preference flags that
 * default to true. The chosen flag is cleared so that dialog is not picked again.
 */
package p.app

import android.content.Context
import p.common.MyPref
import p.ui.DVersion
import p.ui.R

object VersionChecker {
  private const val AD_VERSIONS = "AD_VERSIONS_1"
  private const val AD_V57 = "AD_V57_NETWORK"
  private const val AD_V56 = "AD_V56_TTS"
  private const val AD_V63 = "AD_V63_SHARE_MORE"

  // shows the first announcement dialog that has not been shown yet
  fun checkVersion(context: Context, listener : (() -> Unit)?) {
    // The order of the checks sets the sequence: on a fresh install, successive calls show
    // d_ad_57, then d_ad_56, then d_ad_63, then d_versions. Once all four flags are false, nothing
    // is shown and listener goes unused.
    if (MyPref.getPref(AD_V57, true)) {
      DVersion(context, R.layout.d_ad_57, listener).show()
      MyPref.setPref(AD_V57, false)
    } else if (MyPref.getPref(AD_V56, true)) {
      DVersion(context, R.layout.d_ad_56, listener).show()
      MyPref.setPref(AD_V56, false)
    } else if (MyPref.getPref(AD_V63, true)) {
      DVersion(context, R.layout.d_ad_63, listener).show()
      MyPref.setPref(AD_V63, false)
    } else if (MyPref.getPref(AD_VERSIONS, true)) {
      DVersion(context, R.layout.d_versions, listener).show()
      MyPref.setPref(AD_VERSIONS, false)
    }

  }

}
