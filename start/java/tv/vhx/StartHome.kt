/*
 * The start: launches the home screen in Robolectric as the launcher does, against the stub API
 * server, then prints the screen's visible text and writes a screenshot to target/home.png.
 * See README.md for the command and its options.
 */
package tv.vhx

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartHome {

    @Test
    fun start() {
        ApiStub.start()
        // Only the exact string "true" turns browsing on, so a missing property or "TRUE" leaves
        // it off.
        VHXApplication.preferences.isBrowsingEnabled = System.getProperty("start.browse") == "true"
        val uri = System.getProperty("start.uri").orEmpty()
        // A blank or missing start.uri gives a plain launcher intent. setClass then routes any
        // parsed URI to HomeActivity, whatever component the URI names.
        val intent = (if (uri.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent.parseUri(uri, 0))
            .setClass(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // Each round sleeps 100 ms of real time so other threads can post their results, then
        // advances the paused main looper by 250 ms. Over 20 rounds that is 2 s of wall time and 5
        // s of looper time.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        val screen = activity.window.decorView
        println("---- visible text ----")
        printText(screen)
        // createBitmap throws if layout left the decor view at zero width or height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist, or outputStream throws. PNG is lossless, so the
        // quality argument has no effect.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: target/home.png ----")
    }

    private fun printText(view: View) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a whole hidden
        // subtree is skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printText(view.getChildAt(it)) }
    }
}
