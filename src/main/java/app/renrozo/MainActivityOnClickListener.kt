package app.renrozo

import android.view.View
import com.google.android.material.button.MaterialButton

/**
 * Captures the quiz state once; each click forwards it unchanged, with the clicked view, to
 * MainActivity.handleClick.
 */
class MainActivityOnClickListener(
    private val activity: MainActivity,
    private val text: String,
    private val list: List<String>,
    private val firstButton: MaterialButton,
    private val secondButton: MaterialButton,
    private val question: Question
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleClick(
            activity,
            text,
            list,
            firstButton,
            secondButton,
            question,
            view
        )
    }
}
