/*
 * Tests what MainActivity does on launch. A fresh start shows the seed course, and a damaged seed
 * folder and a bad active pointer are repaired. A session left in SharedPreferences moves into the
 * database.
 */
package app.renrozo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsTheSeedCourseOnTheLearnTab() {
        val screen = Screen()
        val texts = screen.texts()
        assertTrue(texts.toString(), "Грузинский с нуля" in texts)
        assertTrue("Первые буквы" in texts && "Первые фразы" in texts)
        assertTrue("Буквы ა и მ\nПервые буквы и первое слово" in texts && "Это мама\nПервое чтение" in texts)
        // The test expects the button of the tab already shown to be disabled.
        assertEquals(false, screen.button("Учиться").isEnabled)
    }

    @Test
    fun aDamagedSeedIsRestoredAndABadPointerFallsBackToIt() {
        // The seed folder gets an empty catalog, and the active pointer names a path above the
        // courses folder. After start, the pointer is expected to read seed-v4 again and the
        // catalog to be rewritten with letters-1.
        val seed = File(app.filesDir, "courses/seed-v4").apply { mkdirs() }
        File(seed, "catalog.json").writeText("{}")
        File(seed.parentFile, "active").writeText("../outside")
        val screen = Screen()
        assertTrue("Грузинский с нуля" in screen.texts())
        assertEquals("seed-v4", File(seed.parentFile, "active").readText())
        assertTrue(File(seed, "catalog.json").readText().contains("letters-1"))
    }

    @Test
    fun aSessionKeptInPreferencesMovesIntoTheDatabaseAndResumes() {
        val question = Question("kept", "l-m", "letter_sound", "მ", "м", listOf("а", "м"), "", emptyList(), "მ")
        val session = JSONObject().put("folder", "seed-v4").put("lesson", "letters-1").put("module", "alphabet").put("review", false)
            .put("questions", JSONArray().put(question.json())).put("position", 0).put("value", "м").put("listened", false)
            .put("assisted", false).put("checked", JSONObject.NULL).put("score", 0)
        val preferences = app.getSharedPreferences("renrozo", 0)
        // commit writes the session under the "session" key before the activity is built. After
        // start, the session is expected to resume with its stored answer, be held in the database
        // and be gone from preferences.
        preferences.edit().putString("session", session.toString()).commit()
        val screen = Screen()
        assertTrue("1 / 1" in screen.texts() && screen.activity.answer.text.toString() == "м")
        assertEquals("kept", screen.activity.model.database.session()!!.getJSONArray("questions").getJSONObject(0).getString("id"))
        assertFalse(preferences.contains("session"))
    }
}
