package app.renrozo

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small schema-1 course (no steps, so its questions are generated), as a folder or a zip.
 */
object Courses {
    private fun audio(id: String) = "audio of $id ".repeat(12).toByteArray()

    private fun card(id: String, ka: String, ru: String, kind: String) = JSONObject().put("id", id).put("ka", ka).put("ru", ru)
        .put("hint", "$ru?").put("kind", kind).put("audio", "audio/${ContentStore.sha(audio(id))}.mp3")

    fun generated(title: String = "Новый курс") = JSONObject().put("schema_version", 1).put("title", title)
        .put("lessons", JSONArray()
            .put(JSONObject().put("id", "abc").put("title", "Буквы ა и ბ").put("cards", JSONArray().put(card("a", "ა", "а", "letter")).put(card("b", "ბ", "б", "letter"))))
            .put(JSONObject().put("id", "words").put("title", "Слова").put("writing", JSONObject().put("enabled", true).put("keyboard", JSONArray(listOf("ა", "ბ"))))
                .put("cards", JSONArray().put(card("aba", "აბა", "ну-ка", "word")).put(card("ba", "ბა", "ба", "word")))))
        .put("modules", JSONArray().put(JSONObject().put("id", "first").put("title", "Начало").put("lesson_ids", JSONArray(listOf("abc", "words")))))

    fun files(catalog: JSONObject): Map<String, ByteArray> = catalog.getJSONArray("lessons").objects()
        .flatMap { it.getJSONArray("cards").objects() }
        .associate { it.getString("audio") to audio(it.getString("id")) } + ("catalog.json" to catalog.toString().toByteArray())

    fun course(dir: File, catalog: JSONObject): Course {
        files(catalog).forEach { (name, bytes) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        return Course(dir, catalog)
    }

    fun zip(files: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> files.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data) } }
    }.toByteArray()
}
