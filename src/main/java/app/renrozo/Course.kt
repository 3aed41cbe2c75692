/*
 * Builds an in-memory language course from a catalog JSON object and a folder of audio files, and
 * rejects malformed input. The constructor first checks the raw JSON with validateCatalog. It then
 * reads the title, lessons, modules and cards in declaration order, and the second init block
 * cross-checks them once all exist. Schema 1 keeps cards inside each lesson, while schema 2
 * resolves lesson item ids against a shared item list. A failed check throws, mostly
 * IllegalArgumentException from require, so construction finishes only when every check here
 * passes.
 */
package app.renrozo

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Course @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class) constructor(val folder: File, val json: JSONObject) {
	init {
		// Kotlin runs init blocks and property initializers in declaration order, so this runs
		// before any property below reads the JSON.
		validateCatalog(json)
	}

	val title = json.getString("title")
	// Schema 2 keeps cards in a shared item list that lessons reference by id
	private val shared: Map<String, Card> = json.optJSONArray("items")?.objects()?.map(::card)?.associateBy { it.id } ?: emptyMap()
	val lessons = json.getJSONArray("lessons").objects().map { o ->
		val w = o.optJSONObject("writing")
		// Under schema 2, getValue throws NoSuchElementException for an item id missing from the
		// shared items. The keyboard is kept only when writing.enabled is true.
		Lesson(
			o.getString("id"),
			o.getString("title"),
			o.optString("note"),
			if (json.getInt("schema_version") == 2) o.getJSONArray("item_ids").strings().map(shared::getValue) else o.getJSONArray("cards").objects().map(::card),
			if (w != null && w.optBoolean("enabled")) w.getJSONArray("keyboard").strings() else emptyList(),
			o.optJSONArray("steps")?.objects() ?: emptyList(),
			o.optJSONArray("sources")?.strings() ?: emptyList()
		)
	}
	val modules = json.getJSONArray("modules").objects().map { Module(it.getString("id"), it.getString("title"), it.optString("description"), it.getJSONArray("lesson_ids").strings()) }
	/**
	 * Without shared items, cards from all lessons are keyed by id, and a repeated id keeps the
	 * last card.
	 */
	val cards = shared.ifEmpty { lessons.flatMap(Lesson::cards).associateBy { it.id } }

	@Throws(JSONException::class)
	private fun card(c: JSONObject) = Card(c.getString("id"), c.getString("ka"), c.getString("ru"), c.optString("hint"), c.optString("kind") == "letter", c.getString("audio"), c.optString("attribution"))
	/**
	 * Both lookups throw NoSuchElementException when nothing matches, and moduleFor returns the
	 * first module listing the lesson.
	 */
	fun lesson(id: String) = lessons.first { it.id == id }
	fun moduleFor(id: String) = modules.first { id in it.lessonIds }

	/**
	 * Runs after every property above is initialized, so lessons, modules and cards can be
	 * cross-checked.
	 */
	init {
		val version = json.getInt("schema_version")
		require(version in 1..2) { "Нужна новая версия приложения" }
		require(lessons.isNotEmpty() && modules.isNotEmpty())
		require(lessons.map { it.id }.distinct().size == lessons.size)
		require(modules.map { it.id }.distinct().size == modules.size)
		// Without shared items, card ids must be unique across lessons: lessons holding a, b and b
		// give a map of 2 against a sum of 3, so the check fails.
		require(shared.isNotEmpty() || cards.size == lessons.sumOf { it.cards.size })
		val order = modules.flatMap { it.lessonIds }
		// Equal sets alone would allow a lesson listed twice; the size check rejects that, so
		// every lesson appears exactly once.
		require(order.toSet() == lessons.map { it.id }.toSet() && order.size == lessons.size)
		// Letters accumulate in lesson order, so each keyboard key must come from a letter card in
		// the same or an earlier lesson.
		val letters = mutableSetOf<String>()
		for (lesson in lessons) {
			require(lesson.cards.isNotEmpty() && lesson.title.isNotBlank())
			lesson.cards.filter { it.letter }.forEach { require(it.ka.length == 1); letters += it.ka }
			lesson.keyboard.forEach { require(it in letters) }
			for (card in lesson.cards) {
				require(card.id.matches(Regex("[a-z0-9][a-z0-9-]*")) && card.ka.isNotBlank() && card.ru.isNotBlank())
				// The audio path must be audio/ followed by 64 lowercase hex characters and an mp3
				// or m4a extension.
				require(card.audio.matches(Regex("audio/[a-f0-9]{64}\\.(mp3|m4a)")))
				val file = File(folder, card.audio); require(file.isFile && file.length() in 101..20_000_000)
				// ContentStore.sha of the file bytes must equal the file name before the dot.
				require(ContentStore.sha(File(folder, card.audio).readBytes()) == File(card.audio).name.substringBefore('.'))
				// When a keyboard exists, every character of each card's ka must be one of its
				// keys.
				if (lesson.keyboard.isNotEmpty()) card.ka.forEach { require(it.toString() in lesson.keyboard) }
			}
		}
	}
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
/**
 * Rejects any non-string element with IllegalArgumentException instead of converting it.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { require(get(it) is String); get(it) as String }

/**
 * Schema 2 goes to validateAuthoredCatalog, and anything else must be schema 1, which is checked
 * here field by field.
 */
fun validateCatalog(json: JSONObject) {
    if (json.opt("schema_version") == 2) {
        validateAuthoredCatalog(json); return
    }
    require(json["schema_version"] == 1); validateText(json, "title")
    val lessons = json.getJSONArray("lessons"); require(lessons.length() in 1..<1001)
    // Gathers letters from each lesson's letters array and its letter cards, in lesson order.
    val letters = mutableSetOf<String>()
    lessons.objects().forEach { lesson ->
        validateId(lesson); validateText(lesson, "title"); validateText(lesson, "note", optional = true); validateText(lesson, "subtitle", optional = true)
        require(lesson.opt("kind") == null || lesson["kind"] in listOf("alphabet", "words"))
        lesson.optJSONArray("letters")?.objects()?.forEach {
            validateText(it, "ka", maxLength = 1); validateText(it, "ru"); letters += it.getString("ka")
        }
        val cards = lesson.getJSONArray("cards"); require(cards.length() in 1..<1001)
        cards.objects().forEach {
            validateId(it); validateText(it, "ka", maxLength = 300); validateText(it, "ru", maxLength = 300)
            validateText(it, "hint", optional = true); validateText(it, "audio", maxLength = 128)
            require(it.opt("kind") == null || it["kind"] in listOf("word", "letter"))
            if (it.opt("kind") == "letter") {
                require(it.getString("ka").length == 1); letters += it.getString("ka")
            }
        }
        lesson.takeIf { it.has("writing") }?.getJSONObject("writing")?.let { w ->
            require(!w.has("enabled") || w["enabled"] is Boolean)
            if (w.optBoolean("enabled")) {
                val keys = w.getJSONArray("keyboard")
                require(keys.length() > 0)
                // Each key must be a one-character string, with no repeats, and already known as a
                // letter.
                val values = (0 until keys.length()).map { val value = keys[it]; require(value is String && value.length == 1); value }
                require(values.distinct().size == values.size && values.all { it in letters })
            }
        }
        lesson.takeIf { it.has("modes") }?.getJSONArray("modes")?.let { modes ->
            for (index in 0 until modes.length()) require(modes[index] in listOf("letter_shape", "letter_sound", "meaning", "listening", "gap", "typing"))
        }
    }
    val modules = json.getJSONArray("modules"); require(modules.length() > 0)
    modules.objects().forEach { module ->
        validateId(module); validateText(module, "title"); validateText(module, "description", optional = true)
        val ids = module.getJSONArray("lesson_ids"); require(ids.length() > 0)
        // Only the type is checked here; Course's second init block matches these ids against
        // lessons.
        for (index in 0 until ids.length()) require(ids[index] is String)
    }
}

// Optional keys may be missing or blank; required ones must be non-blank strings.
private fun validateText(obj: JSONObject, key: String, maxLength: Int = 4000, optional: Boolean = false) {
    if (optional && !obj.has(key)) return
    // A missing required key makes obj[key] throw JSONException before require runs.
    val value = obj[key]; require(value is String && value.length <= maxLength && (optional || value.isNotBlank()))
}

private fun validateId(obj: JSONObject) {
    // Ids have at most 128 characters, start with a lowercase letter or digit, and otherwise use
    // only those characters and hyphens.
    validateText(obj, "id", maxLength = 128); require("[a-z0-9][a-z0-9-]*".toRegex().matches(obj.getString("id")))
}
