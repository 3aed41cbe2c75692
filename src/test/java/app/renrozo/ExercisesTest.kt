package app.renrozo

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExercisesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun generatedQuestionsFollowTheCardsAndTheKeyboard() {
        val course = Courses.course(File(app.filesDir, "generated"), Courses.generated())
        val letters = Exercises.create(course, course.lesson("abc"))
        assertEquals(listOf("letter_shape", "letter_shape", "letter_sound", "letter_sound"), letters.map { it.mode })
        assertTrue(letters.all { it.answer in it.choices && it.choices.size == 2 })
        val words = Exercises.create(course, course.lesson("words"))
        assertEquals(listOf("meaning", "listening", "gap", "typing"), words.map { it.mode }.distinct())
        val gap = words.first { it.mode == "gap" }
        assertEquals(gap.solution, gap.prompt.substringBefore("\n").replace("＿", gap.answer))
        assertEquals(listOf("ა", "ბ"), gap.keyboard)
        assertEquals("≈ ну-ка?", words.first { it.mode == "meaning" && it.cardId == "aba" }.support)
        val review = Exercises.create(course, course.lesson("words"), setOf("aba" to "meaning"))
        assertEquals(listOf("meaning" to ""), review.map { it.mode to it.support })
    }

    @Test
    fun authoredStepsCoverEveryModeAndReviewAsksOnlyTheMistakes() {
        val course = ContentStore.get(app).course
        val all = course.lessons.flatMap { Exercises.create(course, it) }
        assertEquals(authoredModes + "explanation", all.map { it.mode }.toSet())
        val gap = all.first { it.mode == "gap" }
        assertEquals("＿ედა\nмама" to "დ", gap.prompt to gap.answer)
        val spoken = all.filter { it.audioRequired }
        assertEquals(setOf("letter_listening", "listening", "audio_comprehension"), spoken.map { it.mode }.toSet())
        assertTrue(spoken.all { it.support.isEmpty() && it.hintText.isEmpty() })
        val text = all.first { it.mode == "text_comprehension" }
        assertTrue(text.prompt.startsWith("ეს დედაა\n\n") && text.audioId == "es-dedaa")
        assertEquals(listOf("და", "დედა", "მამა"), all.first { it.mode == "assemble" }.tokens.sorted())
        val review = Exercises.create(course, course.lesson("words-1"), setOf("deda" to "meaning", "deda" to "gap"))
        assertEquals(listOf("meaning", "gap"), review.map { it.mode })
        assertTrue(review.all { it.support.isEmpty() && it.hintText.isEmpty() })
    }

    @Test
    fun aQuestionAcceptsNormalizedAnswersAndSurvivesItsJson() {
        val question = Question("q", "deda", "typing", "мама", "Დედა", emptyList(), "", listOf("დ"), "დედა", accepted = listOf("დედაო"))
        assertTrue(question.accepts("  დედა! ") && question.accepts("დედაო.") && !question.accepts("მამა"))
        assertEquals(question, Question.from(question.json()))
        val older = question.json().put("mode", "listening")
        listOf("accepted", "audioId", "passage", "audioRequired", "tokens", "hintText").forEach { older.remove(it) }
        val listening = Question.from(older)
        assertTrue(listening.audioId == "deda" && listening.audioRequired && listening.accepted.isEmpty())
    }

    @Test
    fun catalogsThatBreakTheirRulesAreRejected() {
        val seed = JSONObject(File(ContentStore.get(app).course.folder, "catalog.json").readText())
        val old = Courses.generated()
        fun rejects(catalog: JSONObject, change: (JSONObject) -> Unit) =
            assertThrows(Exception::class.java) { validateCatalog(JSONObject(catalog.toString()).also(change)) }
        validateCatalog(seed)
        validateCatalog(old)
        // An exercise may show a letter only after an explanation has introduced it.
        rejects(seed) { it.getJSONArray("lessons").getJSONObject(0).getJSONArray("steps").remove(0) }
        // Choices come only from this lesson or earlier ones.
        rejects(seed) { it.getJSONArray("lessons").getJSONObject(0).getJSONArray("steps").getJSONObject(1).getJSONArray("choices").put("deda") }
        // Modules list every lesson once, in the lessons' order.
        rejects(seed) { it.getJSONArray("modules").getJSONObject(0).getJSONArray("lesson_ids").remove(1) }
        rejects(seed) { it.put("schema_version", 2.0) }
        // A schema-1 keyboard may use only letters declared so far.
        rejects(old) { it.getJSONArray("lessons").getJSONObject(1).getJSONObject("writing").getJSONArray("keyboard").put("გ") }
    }
}
