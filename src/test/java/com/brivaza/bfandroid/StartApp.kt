/*
 * Runs the app under Robolectric: it launches the splash and the root screen through AppHost,
 * waits for the selected container's first rows, prints the header title, footer tabs, menu rows
 * and up to six list rows, then draws the window into a bitmap and writes it as a PNG. Native
 * graphics mode and the fixed 360x640 dp xhdpi qualifier make the drawing real and give the window
 * a known size.
 */
package com.brivaza.bfandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.ui.fragment.CellContainerFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric against the content server stand-in, prints what the root screen shows and saves
 * a screenshot of it in target/root-screen.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppHost() {

    @Test
    fun start() {
        val root = launchRoot()
        val content = root.supportFragmentManager.findFragmentByTag("centralFragment") as ContentContainerFragment
        // The first cell container among the child fragments is taken as the one shown; launchRoot
        // has already waited for the home sections.
        val selected = content.childFragmentManager.fragments.filterIsInstance<CellContainerFragment>().first()
        // loadItems fills the items asynchronously, so rows are printed only once the list is not
        // empty.
        idleUntil("the first rows") { selected.items.isNotEmpty() }
        val view = content.requireView()
        println("Header: " + view.findViewById<TextView>(R.id.headerTitle).text)
        val footer = view.findViewById<RadioGroup>(R.id.footer)
        println("Tabs: " + (0 until footer.childCount).joinToString(" | ") { (footer.getChildAt(it) as TextView).text })
        val menu = root.findViewById<RecyclerView>(R.id.menuRecyclerView)
        // Group rows have a groupTitle view and item rows an itemTitle one, so each row prints
        // whichever it has.
        println("Menu: " + (0 until menu.childCount).joinToString(" | ") { menu.getChildAt(it).findViewById<TextView>(R.id.groupTitle ).let { g -> g?.text ?: menu.getChildAt(it).findViewById<TextView>(R.id.itemTitle).text } })
        val rows = selected.containerRecyclerView
        // Only attached child views are read, so rows that were never laid out are not printed,
        // even if there are fewer than six.
        println("First rows: " + (0 until minOf(rows.childCount, 6)).joinToString(" | ") {
            rows.getChildAt(it).let { row -> row.findViewById<TextView>(R.id.broadcastTitle)?.text ?: row.findViewById<TextView>(R.id.headerTitle)?.text ?: "" }
        })
        val decor = root.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/root-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/root-screen.png")
    }
}
