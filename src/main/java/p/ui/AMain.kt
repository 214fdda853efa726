/*
 * Main screen: a navigation drawer lists the subscribed categories, and the content area shows a
 * header list fragment for the chosen category or for favorites. onCreate applies the stored theme
 * before super.onCreate, wires the toolbar toggle, builds the category rows from the database,
 * restores the username, opens the last category and then runs checkFirstRun. checkFirstRun
 * downloads the category list only while the header table is empty, and always ends with a version
 * check. Drawer items open dialogs, start a full refresh, stop speech, or restart the activity to
 * apply a theme switch. One text-to-speech helper is shared by the whole activity: it may be
 * stopped on pause and is shut down on destroy.
 */
package p.ui

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import p.app.VersionChecker
import p.common.MyPref
import p.common.MyTTS
import p.data.DB
import p.data.TableDef
import p.data.TblCategory
import p.data.TblHeader
import p.net.CategoryRefresher
import p.net.FullRefresher
import p.net.MyNetwork
import p.ui.FPreference.Companion.PREF_ENABLE_COMMENT
import p.ui.FPreference.Companion.PREF_ENABLE_COMMENT_DEFAULT
import p.ui.FPreference.Companion.PREF_LAST_CATEGORY
import p.ui.FPreference.Companion.PREF_MOBILE_TEXT
import p.ui.FPreference.Companion.PREF_THEME
import p.ui.FPreference.Companion.PREF_THEME_DARK
import p.ui.FPreference.Companion.PREF_THEME_DEFAULT
import p.ui.FPreference.Companion.PREF_TTS_CONTINUE
import p.ui.FPreference.Companion.PREF_USERNAME

class AMain : ABase(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared speech helper. The stop-reading item and onPause stop it, and onDestroy shuts it
     * down.
     */
    val _myTTS: MyTTS = MyTTS()
    /**
     * Relies on populateCategories storing each category id as a Long in the row's tag, so the
     * cast matches that type. The click opens the category's header list with the favorites flag
     * false, then closes the drawer.
     */
    private val _categoryClicker = View.OnClickListener {
        val catId = it.tag as Long
        replaceFragment(FHeader.newInstance(catId, false))
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
            GravityCompat.START
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setting theme need to be in before super.onCreate() and setContentView() when acitity start
        if (MyPref.getPref(PREF_THEME, PREF_THEME_DEFAULT) == PREF_THEME_DARK) setTheme(R.style.AppTheme_Dark)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The toggle links the toolbar's drawer icon to the drawer. syncState runs after the
        // listener is added so the icon matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
        this,
        findViewById<DrawerLayout>(R.id.drawer_layout),
        findViewById<Toolbar>(R.id.toolbar),
        R.string.navigation_drawer_open,
        R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val nv = findViewById<NavigationView>(R.id.nav_view) // to remove built-in grey color
        nv.itemIconTintList = null

        populateCategories()

        // login when user tap name
        val tvUsername = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<TextView>(R.id.tv_username)
        tvUsername.setOnClickListener{
            // if comment enabled, allow username input
            if (MyPref.getPref(PREF_ENABLE_COMMENT, PREF_ENABLE_COMMENT_DEFAULT)) {
                val dLogin = DLogin(this)
                dLogin.show()
            }
            else{ // default just update versions
                val dVersion = DVersion(this,  R.layout.d_versions) {}
                dVersion.show()
            }
        }

        // restore username
        val savedUsername = MyPref.getPref(PREF_USERNAME, "")
        // An empty stored value means no username was saved, so the header keeps its layout text.
        if (savedUsername.isNotEmpty()) tvUsername.setText(savedUsername)

        // Falls back to category id 1 when no category has been stored yet.
        val lastCategory = MyPref.getPref(PREF_LAST_CATEGORY, 1L)
        replaceFragment(FHeader.newInstance(lastCategory, false))

        // Run once when AMain starts
        checkFirstRun()
    }

    private fun checkFirstRun() { // Restore state by checking rows in db
        // Counts header rows. Only a result of exactly 0 takes the download path; any other result
        // goes straight to the version check.
        when (DB.getIntMinus1(TblHeader, "COUNT(*)", "")) {
            0 -> { // first time, download book list
                // If the text connection check fails, the user is asked first. OK downloads anyway
                // and No skips the download, and both choices still run the version check.
                when (MyNetwork.isConnected(MyNetwork.CHECK_TEXT)) {
                    true -> {
                        val lastCategory = MyPref.getPref(PREF_LAST_CATEGORY, 1L)
                        // Downloads categories with an empty completion callback, so nothing on
                        // this screen reacts when it finishes.
                        val categoryRefresher = CategoryRefresher(lastCategory) {} // Download book list
                        categoryRefresher.run(false)

                        // Check version after category refresh
                        VersionChecker.checkVersion(this, null)
                    }
                    false -> AlertDialog.Builder(this)
                        .setMessage(R.string.refresh_no_wifi)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            MyPref.setPref(PREF_MOBILE_TEXT, true)
                            val lastCategory = MyPref.getPref(PREF_LAST_CATEGORY, 1L)
                            val categoryRefresher = CategoryRefresher(lastCategory) {}
                            categoryRefresher.run(false)
                            dialog.cancel()

                            // Check version after category refresh
                            VersionChecker.checkVersion(this, null)
                        }
                        .setNegativeButton(android.R.string.no) { dialog, _ ->
                            dialog.cancel()

                            VersionChecker.checkVersion(this, null)
                        }.show()
                }
            }
            else -> {
                VersionChecker.checkVersion(this, null)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The default is true, so speech continues in the background unless the user has turned
        // that setting off.
        if (!MyPref.getPref(PREF_TTS_CONTINUE, true))  _myTTS.stop()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the speech engine once the activity is being destroyed.
        _myTTS.shutdown()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_category -> {
                val dCategory = DCategory(this)
                dCategory.show()
            }
            // Category id 0 with the favorites flag true shows favorites rather than a single
            // category.
            R.id.nav_favorite -> replaceFragment(FHeader.newInstance(0L, true))
            R.id.nav_font_linespace -> DFont(this).show()
            R.id.nav_refresh -> FullRefresher.run(false)
            R.id.nav_config -> {
                // Adds the settings fragment with addFragment instead of replacing the current
                // content the way the category items do.
                addFragment(FPreference.newInstance())
            }
            R.id.nav_stopreading -> _myTTS.stop()
            R.id.nav_versions -> {
                val dVersion = DVersion(this, R.layout.d_versions) {}
                dVersion.show()
            }
            R.id.nav_theme -> {
                // Flips between the dark theme and the default theme. The theme is only applied in
                // onCreate, so the activity finishes and starts a new instance to show the change.
                val newTheme = if (MyPref.getPref(PREF_THEME, PREF_THEME_DEFAULT) == PREF_THEME_DARK) PREF_THEME_DEFAULT
                 else PREF_THEME_DARK
                MyPref.setPref(PREF_THEME, newTheme)
                finish()
                startActivity(Intent(this, AMain::class.java))
            }
        }
        // Runs for every item, including unknown ids. Returning true marks the selection as
        // handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    fun populateCategories() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView = navigationView.getHeaderView(0)
        val layout = headerView.findViewById<LinearLayout>(R.id.category_container)
        // Calling this again rebuilds the category rows instead of appending duplicates to the old
        // ones.
        layout.removeViews(2, layout.childCount-2) // keep the first two static views, remove the rest
        //add category
        val c: Cursor = DB.query(TblCategory,
            "${TblCategory._subscribed}=1",
            TblCategory._type)
        // Column indexes are looked up once, before the loop reads each row.
        val iCategoryName = c.getColumnIndex(TblCategory._name)
        val iCategoryId = c.getColumnIndex(TableDef._ID)
        while (c.moveToNext()) {
            val itemView = layoutInflater.inflate(R.layout.r_category, layout, false)
            val textView = itemView.findViewById<TextView>(R.id.tv_cname)
            textView.setText(c.getString(iCategoryName))
            // Stored as a Long because _categoryClicker casts the tag back to Long.
            textView.tag =  c.getLong(iCategoryId)
            textView.setOnClickListener(_categoryClicker)
            layout.addView(itemView)
        }
        layout.requestLayout() // For immediate update, manually tell the changes
        // The cursor is closed only after every row has been turned into a view.
        c.close()
    }
}
