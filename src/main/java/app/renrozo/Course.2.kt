package app.renrozo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws if any element is not a JSON object, so one malformed entry rejects the whole array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
fun JSONArray.strings(): List<String> = (0 until length()).map { require(get(it) is String); get(it) as String }

/**
 * Fails by throwing, either from require or from a JSON getter on a missing or mistyped key;
 * returning normally means the catalog passed.
 */
fun validateCatalog(json: JSONObject) {
    // opt gives null for a missing key, so a catalog without a version falls through to the
    // version 1 check, which then throws.
    if (json.opt("schema_version") == 2) {
        validateAuthoredCatalog(json); return
    }
    require(json["schema_version"] == 1); validateText(json, "title")
    val lessons = json.getJSONArray("lessons"); require(lessons.length() in 1..<1001)
    // Letters build up in lesson order, so a keyboard may use letters from earlier lessons but not
    // from later ones.
    val letters = mutableSetOf<String>()
    lessons.objects().forEach { lesson ->
        validateId(lesson); validateText(lesson, "title"); validateText(lesson, "note", optional = true); validateText(lesson, "subtitle", optional = true)
        require(lesson.opt("kind") == null || lesson["kind"] in listOf("alphabet", "words"))
        lesson.optJSONArray("letters")?.objects()?.forEach {
            // The non-blank check plus maxLength 1 make this exactly one character.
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
        // Runs after the cards loop so that the keyboard may also use this lesson's letter cards.
        lesson.takeIf { it.has("writing") }?.getJSONObject("writing")?.let { w ->
            require(!w.has("enabled") || w["enabled"] is Boolean)
            // A missing "enabled" counts as false, and then no keyboard is needed.
            if (w.optBoolean("enabled")) {
                val keys = w.getJSONArray("keyboard")
                require(keys.length() > 0)
                val values = (0 until keys.length()).map { val value = keys[it]; require(value is String && value.length == 1); value }
                // Keys must be unique and each must be a letter declared so far.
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
        for (index in 0 until ids.length()) require(ids[index] is String)
    }
}

// Optional keys may be missing or blank; required ones must be non-blank strings.
private fun validateText(obj: JSONObject, key: String, maxLength: Int = 4000, optional: Boolean = false) {
    if (optional && !obj.has(key)) return
    // A present optional value must still be a string within maxLength, though it may be blank.
    val value = obj[key]; require(value is String && value.length <= maxLength && (optional || value.isNotBlank()))
}

private fun validateId(obj: JSONObject) {
    // For example "lesson-1" passes, while "-a" and "Lesson" fail.
    validateText(obj, "id", maxLength = 128); require("[a-z0-9][a-z0-9-]*".toRegex().matches(obj.getString("id")))
}
