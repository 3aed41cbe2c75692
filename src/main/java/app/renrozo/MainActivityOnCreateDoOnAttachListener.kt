/*
 * Requests an inset dispatch once, when the target view first attaches to a window.
 */
package app.renrozo

import android.view.View
import androidx.core.view.ViewCompat

class MainActivityOnCreateDoOnAttachListener(
    private val target: View
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(attachedView: View) {
        // Removing itself here makes this fire only on the first attachment.
        target.removeOnAttachStateChangeListener(this)
        ViewCompat.requestApplyInsets(attachedView)
    }

    override fun onViewDetachedFromWindow(detachedView: View) = Unit
}
