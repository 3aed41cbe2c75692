/*
 * Routes view clicks into the activity's shared click handler, binding the values fixed when this
 * listener was built.
 */
package app.renrozo

import android.view.View
import com.google.android.material.button.MaterialButton

class MainActivityOnClickListener(
    private val activity: MainActivity,
    private val token: String,
    private val tokens: List<String>,
    private val checkButton: MaterialButton,
    private val eraseButton: MaterialButton,
    private val question: Question
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The clicked view goes last, beside every captured field, so one static handler serves
        // many listener instances.
        MainActivity.handleClick(
            activity,
            token,
            tokens,
            checkButton,
            eraseButton,
            question,
            view
        )
    }
}
