/*
 * Tests the settings and progress screens end to end through Screen. Each test first prepares
 * state directly (progress records, a fake course server, a backup file), then taps labelled
 * buttons on a fresh MainActivity and checks the texts it shows. Screen settles after each tap, so
 * any storage work a tap started has reached the display before the texts are read.
 */
package app.renrozo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Taps the button and takes the intent the activity started for a result. It then hands that
     * intent back with RESULT_OK and the given file as its data, and settle lets the storage and
     * main threads handle the result.
     */
    private fun Screen.pick(button: String, file: File) {
        tap(button)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    @Test
    fun theProgressTabCountsAnswersLessonsAndSkills() {
        // Progress is written and closed before Screen starts, so the activity can only read it
        // from storage. The test expects 2 answers with 1 correct, and the second record, whose
        // last flag is true, to be the one counted as hinted.
        Progress(app).use {
            val question = Question("q", "deda", "meaning", "დედა", "мама", listOf("мама", "папа"), "", emptyList(), "დედა")
            it.record(question, "мама", "words-1", "alphabet", false, false)
            it.record(question.copy(id = "r"), "папа", "words-1", "alphabet", false, true)
            it.complete("words-1")
        }
        val screen = Screen()
        screen.tap("Прогресс")
        val texts = screen.texts()
        assertTrue(texts.toString(), "Ответов: 2, верных: 1" in texts && "Пройдено уроков: 1" in texts)
        assertTrue("Значение слов: 1 из 2 · с подсказкой 1" in texts)
    }

    @Test
    fun theSoundSettingIsKeptAcrossRestarts() {
        val first = Screen()
        // One tap on Звуки turns sounds off. The first activity is then destroyed, so the second
        // one can only read the setting from what was stored.
        first.tap("Настройки", "Звуки")
        assertFalse(first.activity.sounds.enabled)
        first.controller.pause().stop().destroy()
        val screen = Screen()
        assertFalse(screen.activity.sounds.enabled)
    }

    @Test
    fun theCourseUpdatesFromAServedFolder() {
        // The bundle's own sha serves as both checksum and revision, so the manifest agrees with
        // the bytes it announces.
        val bundle = Courses.zip(Courses.files(Courses.generated()))
        val revision = ContentStore.sha(bundle)
        val manifest = JSONObject().put("schema_version", 1).put("min_app_version", 4).put("bytes", bundle.size)
            .put("sha256", revision).put("revision", revision).put("bundle", "course-$revision.zip")
        val served = mapOf("https://example.org/ka/manifest.json" to manifest.toString().toByteArray(), "https://example.org/ka/course-$revision.zip" to bundle)
        // Network access is replaced with a lookup in the map. Any other address throws
        // FileNotFoundException, which the last update shows on screen as the manifest address it
        // tried.
        ContentStore.get(app) { uri: URI, _: Int -> served[uri.toString()] ?: throw FileNotFoundException(uri.toString()) }
        val screen = Screen()
        screen.tap("Настройки")
        fun update(address: String): List<String> {
            screen.views().filterIsInstance<EditText>().single().setText(address)
            screen.tap("Обновить курс")
            return screen.texts()
        }
        // Plain http is refused. A trailing slash reaches the same manifest, so the unchanged
        // revision is reported as already current.
        assertTrue("Укажи HTTPS-адрес папки с уроками" in update("http://example.org/ka"))
        assertTrue("Курс обновлён" in update("https://example.org/ka"))
        assertTrue("Курс уже актуален" in update("https://example.org/ka/"))
        assertTrue("https://example.org/other/manifest.json" in update("https://example.org/other"))
        screen.tap("Учиться")
        assertTrue("Новый курс" in screen.texts())
        // A lesson without steps gets generated questions.
        screen.tap("Буквы ა и ბ")
        assertTrue("1 / 4" in screen.texts() && "Найди букву для звука «а»" in screen.texts())
    }

    @Test
    fun progressIsBackedUpAndRestoredAndABadCopyChangesNothing() {
        val copy = File(app.filesDir, "copy.json")
        val screen = Screen()
        screen.activity.model.database.complete("letters-1")
        screen.tap("Настройки")
        screen.pick("Сохранить копию прогресса", copy)
        assertTrue("Копия сохранена" in screen.texts())
        // words-1 is completed after the copy was saved, so restoring leaves only letters-1; the
        // copy replaces progress rather than merging with it.
        screen.activity.model.database.complete("words-1")
        screen.pick("Восстановить прогресс из копии", copy)
        assertTrue("Прогресс восстановлен" in screen.texts())
        assertEquals(setOf("letters-1"), screen.activity.model.summary.completed())
        // The test expects a copy whose lesson id is blank to be refused, with the completed set
        // left as it was.
        copy.writeText(copy.readText().replace("\"letters-1\"", "\" \""))
        screen.pick("Восстановить прогресс из копии", copy)
        assertTrue(screen.texts().any { it.startsWith("Копия не подошла, прогресс не изменён") })
        assertEquals(setOf("letters-1"), screen.activity.model.database.completed())
    }
}
