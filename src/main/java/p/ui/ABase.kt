/*
 * Base activity for the app's screens with three shared behaviours. Back presses are drawer-aware
 * and ask for a second press before the last fragment is left. Permission requests keep their
 * callbacks in fields and run them later from onRequestPermissionsResult. Fragment helpers swap
 * the content of R.id.container while managing the back stack. Only one permission request is
 * tracked at a time, so a second checkPermission call overwrites the callbacks of a pending one.
 */
package p.ui

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import p.common.Util

/**
 * Activity의 기본 코드
 *
 */
open class ABase : AppCompatActivity() {
    companion object {
        const val TAG = "ABase"
        /**
         * Window for the exit confirmation: a second back press within 3000 ms of the toast
         * finishes the activity.
         */
        private const val BACK_INTERVAL = 3000L
        private const val REQUEST = 101
    }

    /**
     * Time of the back press that showed the exit toast; starting at 0 makes the first press show
     * the toast.
     */
    private var _lastBackPressedTime: Long = 0
    private var _permission: String? = null
    /**
     * Callbacks from the latest checkPermission call, run by onRequestPermissionsResult; a newer
     * call replaces them.
     */
    private var _okCallback: (() -> Unit)? = null
    private var _failCallback: (() -> Unit)? = null

    override fun onBackPressed() {
        // Activities whose layout has no drawer_layout fall back to the default back handling.
        val drawer = findViewById<DrawerLayout?>(R.id.drawer_layout)
        if (drawer == null) {
            super.onBackPressed()
            return
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            val fm = supportFragmentManager
            // With one entry left, popping it would empty the container, so the press becomes an
            // exit check. Example: a press at t=10000 shows the toast, a press at t=12000 (2000 ms
            // later) finishes, and a press at t=14000 instead (4000 ms later) shows the toast
            // again.
            if (fm.backStackEntryCount == 1) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - _lastBackPressedTime > BACK_INTERVAL) {
                    _lastBackPressedTime = currentTime
                    Util.showToast(R.string.app_exit)
                    return
                }
                finish()
            }
            // Pops the top back stack entry, and is also reached after finish() on the confirming
            // press.
            super.onBackPressed()
        }
    }

    /**
     * 권한을 요청한다.
     *
     * @param permission  권한
     * @param okCallback  권한 승인일 경우 실행
     * @param failCallback 권한 거부일 경우 실행
     */
    fun checkPermission(
            permission: String,
            okCallback: () -> Unit,
            failCallback: (() -> Unit)?) {

        _permission = permission
        _okCallback = okCallback
        _failCallback = failCallback

        // When the permission is already granted, the ok callback runs at once and no dialog is
        // shown.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            _okCallback?.invoke()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The toast adds an explanation when the user has denied the permission before;
                // the system request is made in either case.
                Util.showToast(R.string.permission_msg)
            }
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST) {
            // Only the first result is read, because checkPermission asks for a single permission;
            // an empty array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _okCallback?.invoke()
            } else {
                _failCallback?.invoke()
            }
        }
    }

    /**
     * 현재 보여지는 Fragment를 가져온다.
     */
    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * 현재 보여지는 Fragment를 pop 시키고 그 다음 Fragment를 보여준다.
     */
    fun popFragment() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount == 1) { // 마지막 하나만 남겨두고 backstack을 관리한다.
            // Sends the last entry through the exit check instead of popping it, which would leave
            // the container empty.
            onBackPressed()
        } else {
            manager.popBackStack()
        }
    }

    internal fun replaceFragment(fragment: Fragment) {
        val manager = supportFragmentManager
        // Pops the current entry first so the new fragment takes its place rather than adding a
        // level; back then returns to the fragment before the replaced one.
        manager.popBackStack()
        manager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        // Runs the commit now, so getCurrentFragment returns the new fragment right after this
        // call.
        manager.executePendingTransactions()
    }

    /**
     * Unlike replaceFragment, the current entry stays on the stack, so back returns to the
     * fragment being covered.
     */
    internal fun addFragment(fragment: Fragment) {
        val manager = supportFragmentManager
        manager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        manager.executePendingTransactions()
    }
}
