/*
 * Mirrors each text edit into the activity: it stores the new text, saves the session, then
 * rechecks whether the check button should be enabled.
 */
package app.renrozo

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.button.MaterialButton

class MainActivityQuizTextWatcher internal constructor(
    private val activity: MainActivity,
    private val checkButton: MaterialButton,
    private val question: Question
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The value is stored first so the save and the enable check, which both get the activity,
        // see the latest text.
        activity.value = s.toString()
        activity.saveSession()
        MainActivity.quizEnable(checkButton, activity, question)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
