package app.renrozo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity as a person would: start it, read the texts it shows, tap by label.
 */
class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()

    init {
        settle()
    }

    // Lets the storage thread and then the main thread finish what they were given.
    fun settle() = repeat(3) {
        StorageQueue.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    // A lesson's button reads its title, then its note on a second line.
    fun button(text: String) = views().filterIsInstance<Button>().firstOrNull { it.text.toString() == text || it.text.startsWith("$text\n") }
        ?: throw AssertionError("no button $text among ${texts()}")

    fun tap(vararg texts: String) = texts.forEach {
        button(it).performClick()
        settle()
    }
}
