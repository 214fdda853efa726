/*
 * Starts AMain through Robolectric, lets the pending work finish, and prints the toolbar title,
 * the drawer's category names and each list row's title, source and time. It then draws the whole
 * window into a PNG file.
 */
package p

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import p.ui.AMain
import p.ui.R

/**
 * The launcher (mvn test -Pstart): starts the app from its manifest against the site stand-in,
 * lets the first-run refresh finish, prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(AMain::class.java).setup().get()
        settle()
        println("Toolbar: " + main.supportActionBar?.title)
        val categories = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.category_container)
        // Starts at index 2, so the container's first two children are not printed.
        for (i in 2 until categories.childCount)
            println("Drawer: " + categories.getChildAt(i).findViewById<TextView>(R.id.tv_cname).text)
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i)
            // Rows that have no tv_title view are skipped.
            val title = row.findViewById<TextView?>(R.id.tv_title) ?: continue
            val source = row.findViewById<TextView>(R.id.tv_user).text
            val time = row.findViewById<TextView>(R.id.tv_time).text
            println("Row: ${title.text} | $source | $time")
        }
        val root = main.window.decorView
        // createBitmap throws if the decor view has zero width or height, so this needs the window
        // laid out by setup().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the file fails if the target
        // folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
