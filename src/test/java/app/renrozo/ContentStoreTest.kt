package app.renrozo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val served = mutableMapOf<String, ByteArray>()
    private val store = ContentStore.get(app) { uri, _ -> served.getValue(uri.toString()) }

    private fun publish(files: Map<String, ByteArray>, change: (JSONObject) -> Unit = {}) {
        val bundle = Courses.zip(files)
        val revision = ContentStore.sha(bundle)
        served["https://example.org/c/manifest.json"] = JSONObject().put("schema_version", 1).put("min_app_version", 4)
            .put("bytes", bundle.size).put("sha256", revision).put("revision", revision).put("bundle", "course-$revision.zip")
            .also(change).toString().toByteArray()
        served["https://example.org/c/course-$revision.zip"] = bundle
    }

    private fun refusal() = assertThrows(Exception::class.java) { store.update("https://example.org/c") }.message

    @Test
    fun anUpdateChecksItsManifestBundleAndPreview() {
        val generated = Courses.files(Courses.generated())
        publish(generated) { it.put("min_app_version", 5) }
        assertEquals("Для курса нужна новая версия APK", refusal())
        publish(generated) { it.put("bytes", it.getInt("bytes") - 1) }
        assertEquals("Не удалось проверить целостность курса", refusal())
        // A preview course stays active until a schema-2 course replaces it.
        val seed = store.course.folder
        val preview = JSONObject(File(seed, "catalog.json").readText()).put("preview", true)
        publish(seed.resolve("audio").listFiles()!!.associate { "audio/${it.name}" to it.readBytes() } + ("catalog.json" to preview.toString().toByteArray()))
        assertTrue(store.update("https://example.org/c"))
        assertFalse(store.update("https://example.org/c"))
        publish(generated)
        assertEquals("На сервере пока прежний курс. Предварительные уроки сохранены.", refusal())
        assertTrue(store.course.json.getBoolean("preview"))
    }

    @Test
    fun anArchiveMayHoldOnlyTheCatalogAndHashNamedAudio() {
        val dir = File(app.filesDir, "x")
        fun extract(vararg files: Pair<String, ByteArray>) = assertThrows(IllegalArgumentException::class.java) {
            ContentStore.extract(Courses.zip(mapOf(*files)).inputStream(), dir)
        }.message
        assertEquals("Некорректный файл в курсе", extract("../catalog.json" to ByteArray(1)))
        assertEquals("Повреждён звук", extract("audio/${"0".repeat(64)}.mp3" to ByteArray(200)))
    }

    @Test
    fun aBackupIsCheckedBeforeItReplacesProgress() {
        val progress = Progress(app)
        val question = Question("q", "deda", "meaning", "დედა", "мама", listOf("мама", "папа"), "", emptyList(), "დედა")
        progress.record(question, "папа", "words-1", "alphabet", false, false)
        val backup = JSONObject(progress.backup())
        progress.validateBackup(backup.toString())
        fun rejects(change: (JSONObject) -> Unit) = assertThrows(Exception::class.java) { progress.restoreBackup(JSONObject(backup.toString()).also(change).toString()) }
        rejects { it.put("format", "other") }
        rejects { it.getJSONArray("attempts").getJSONObject(0).put("mode", "drawing") }
        rejects { it.getJSONArray("attempts").getJSONObject(0).put("correct", 2) }
        rejects { it.getJSONArray("attempts").put(it.getJSONArray("attempts").getJSONObject(0)) }
        rejects { it.put("completed", JSONArray().put(JSONObject().put("lesson", "words-1").put("created", 1.5))) }
        assertEquals(1 to 0, progress.totals())
    }
}
