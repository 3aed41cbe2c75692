package app.renrozo

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    private val progress = Progress(RuntimeEnvironment.getApplication())

    private fun question(id: String = UUID.randomUUID().toString()) = Question(id, "deda", "meaning", "დედა", "мама", listOf("мама", "папа"), "", emptyList(), "დედა")

    private fun answer(value: String, review: Boolean = true, assisted: Boolean = false, question: Question = question()) =
        progress.record(question, value, "words-1", "alphabet", review, assisted)

    @Test
    fun aMistakeClearsAfterTwoUnassistedRightReviewsSinceTheLastWrongAnswer() {
        assertFalse(answer("папа", review = false))
        assertEquals(setOf("deda" to "meaning"), progress.pending("alphabet"))
        assertTrue(answer("мама", assisted = true))
        answer("мама")
        answer("папа")
        answer("мама")
        assertEquals(setOf("deda" to "meaning"), progress.pending("alphabet"))
        answer("мама")
        assertTrue(progress.pending("alphabet").isEmpty())
    }

    @Test
    fun anAttemptRecordedAgainKeepsItsFirstResult() {
        val once = question("once")
        assertFalse(answer("папа", question = once))
        assertFalse(answer("мама", question = once))
        assertEquals(1 to 0, progress.totals())
        assertEquals(listOf("Значение слов: 0 из 1 · с подсказкой 0"), progress.skills())
    }
}
