package app.renrozo

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

class Course @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class) constructor(val folder: File, val json: JSONObject) {
	init {
		json.validateCatalog()
	}

	val title = json.getString("title")
	// Schema 2 keeps cards in a shared item list that lessons reference by id
	private val shared: Map<String, Card> = json.optJSONArray("items")?.objects()?.map(::card)?.associateBy { it.id } ?: emptyMap()
	val lessons = json.getJSONArray("lessons").objects().map { o ->
		val w = o.optJSONObject("writing")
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
	val cards = shared.ifEmpty { lessons.flatMap(Lesson::cards).associateBy { it.id } }

	@Throws(JSONException::class)
	private fun card(c: JSONObject) = Card(c.getString("id"), c.getString("ka"), c.getString("ru"), c.optString("hint"), c.optString("kind") == "letter", c.getString("audio"), c.optString("attribution"))
	/**
	 * Throws NoSuchElementException when no lesson or module matches.
	 */
	fun lesson(id: String) = lessons.first { it.id == id }
	fun moduleFor(id: String) = modules.first { id in it.lessonIds }

	/**
	 * Must stay below the properties: Kotlin runs init blocks in declaration order, so lessons and
	 * cards are only built by then.
	 */
	init {
		val version = json.getInt("schema_version")
		require(version in 1..2) { "Нужна новая версия приложения" }
		require(lessons.isNotEmpty() && modules.isNotEmpty())
		require(lessons.map { it.id }.distinct().size == lessons.size)
		require(modules.map { it.id }.distinct().size == modules.size)
		// For schema 1, equal sizes mean no card id repeats across lessons.
		require(shared.isNotEmpty() || cards.size == lessons.sumOf { it.cards.size })
		val order = modules.flatMap { it.lessonIds }
		// Each lesson belongs to exactly one module, listed once.
		require(order.toSet() == lessons.map { it.id }.toSet() && order.size == lessons.size)
		val letters = mutableSetOf<String>()
		for (lesson in lessons) {
			require(lesson.cards.isNotEmpty() && lesson.title.isNotBlank())
			// Letters accumulate in lesson order, so a keyboard key must be taught in this or an
			// earlier lesson.
			lesson.cards.filter { it.letter }.forEach { require(it.ka.length == 1); letters += it.ka }
			lesson.keyboard.forEach { require(it in letters) }
			for (card in lesson.cards) {
				require(card.id.matches(Regex("[a-z0-9][a-z0-9-]*")) && card.ka.isNotBlank() && card.ru.isNotBlank())
				require(card.audio.matches(Regex("audio/[a-f0-9]{64}\\.(mp3|m4a)")))
				val file = File(folder, card.audio); require(file.isFile && file.length() in 101..20_000_000)
				// The file name must be the hash of its bytes.
				require(ContentStore.sha(File(folder, card.audio).readBytes()) == File(card.audio).name.substringBefore('.'))
				if (lesson.keyboard.isNotEmpty()) card.ka.forEach { require(it.toString() in lesson.keyboard) }
			}
		}
	}
}
