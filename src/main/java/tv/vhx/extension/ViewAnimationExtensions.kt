package tv.vhx.extension

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * A method that wraps a view in an animation that then uses the lambda passed as the transformation.
 * This allows us to write simple transformations like:
 *
 * view.animate { view, interpolatedTime ->
 *     view.alpha = interpolatedTime
 * }
 *
 * Or something a bit more complicated:
 *
 * view.animate { view, interpolatedTime ->
 *     val translateYOffset = view.y - (interpolatedTime * view.height)
 *     view.translationY = translateYOffset
 * }
 */
fun View.animate(block: (View, Float) -> Unit): Animation {
    // Inside the anonymous Animation, `this` would mean the Animation, so the receiver view is
    // captured first.
    val view = this
    return object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            block.invoke(view, interpolatedTime)
        }
    }
}

fun View.fadeIn(duration: Long = 300, endAction: (view: View) -> Unit = {}) {
    animate()
        .alpha(1.0f)
        .setDuration(duration)
        .withStartAction {
            // Visibility is set when the animation starts, so a hidden view appears as its alpha
            // rises toward 1.
            visibility = View.VISIBLE
        }
        .withEndAction {
            endAction.invoke(this)
        }
        .start()
}

/**
 * A custom endAction replaces the default, so the view stays VISIBLE at alpha 0 unless the
 * callback hides it.
 */
fun View.fadeOut(duration: Long = 300, endAction: (view: View) -> Unit = { view: View -> view.visibility = View.INVISIBLE }) {
    animate()
        .alpha(0.0f)
        .setDuration(duration)
        .withEndAction {
            endAction.invoke(this)
        }
        .start()
}
