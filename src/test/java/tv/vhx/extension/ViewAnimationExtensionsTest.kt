/*
 * Tests the view animation extensions under Robolectric, on a fresh view for each test.
 */
package tv.vhx.extension

import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewAnimationExtensionsTest {

    private val view = View(RuntimeEnvironment.getApplication())

    /**
     * Advances the main looper by one second, long enough for these fades to finish.
     */
    private fun runAnimations() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun animateHandsTheViewAndTimeToTheBlock() {
        var seen: Pair<View, Float>? = null
        val animation = view.animate { v, time -> seen = v to time }
        animation.duration = 100
        animation.interpolator = LinearInterpolator()
        // With a 100 ms duration from time 0 and a linear curve, sampling at 50 ms hands the block
        // 0.5.
        animation.startTime = 0
        animation.getTransformation(50, Transformation())
        assertSame(view, seen?.first)
        assertEquals(0.5f, seen!!.second, 0.01f)
    }

    @Test
    fun fadeInShowsTheViewAndFadeOutHidesIt() {
        view.visibility = View.INVISIBLE
        view.alpha = 0f
        var ended: View? = null
        // The end callback receives the faded view.
        view.fadeIn { ended = it }
        runAnimations()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1f, view.alpha, 0f)
        assertSame(view, ended)

        // Without its own end action, fadeOut ends by making the view invisible.
        view.fadeOut()
        runAnimations()
        assertEquals(View.INVISIBLE, view.visibility)
        assertEquals(0f, view.alpha, 0f)
    }

    @Test
    fun fadeOutWithItsOwnEndActionLeavesTheViewVisible() {
        // Passing an end action replaces the hiding step: alpha reaches 0 but the view stays
        // visible.
        view.fadeOut(endAction = {})
        runAnimations()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(0f, view.alpha, 0f)
    }
}
