/*
 * Checks an authored course catalog in JSON and turns a lesson's authored steps into quiz
 * questions. validateAuthoredCatalog walks the items, then the lessons and their steps in order,
 * then the modules. It stops at the first violation, through require (IllegalArgumentException) or
 * a failed org.json lookup. Its letter checks depend on step order, because letters count as known
 * only after an explanation step introduces them. createAuthored reads the same step objects,
 * either for a full lesson or, given a set of (item, mode) pairs, only for the exercises under
 * review, and fills in prompts, answers, choices and hints.
 */
package app.renrozo

import java.util.UUID
import org.json.JSONObject

val authoredStepModes =
    setOf(
        "letter_shape",
        "letter_sound",
        "letter_listening",
        "meaning",
        "listening",
        "gap",
        "typing",
        "assemble",
        "reply",
        "comprehension",
    )
/**
 * These are the mode names createAuthored emits. Comprehension is split by presentation into
 * audio_comprehension and text_comprehension, giving 11 names, so review pairs must use these
 * names.
 */
val authoredModes = authoredStepModes - "comprehension" + setOf("audio_comprehension", "text_comprehension")
/**
 * Holds single-character strings from one contiguous code-point range. Only characters in this set
 * count as letters that must have been introduced, so spaces and punctuation in texts are ignored.
 */
private val alphabet = (0x10d0..0x10f0).map { it.toChar().toString() }.toSet()

fun validateAuthoredCatalog(json: JSONObject) {
    // Non-blank string field no longer than max characters.
    fun string(obj: JSONObject, key: String, max: Int = 4000): String {
        // JSONObject.get throws on a missing key, so a required field fails here before require
        // runs. A number or null value fails the String check.
        val value = obj.get(key)
        require(value is String && value.isNotBlank() && value.length <= max)
        return value
    }

    // Ids use lowercase letters, digits and hyphens, cannot start with a hyphen, and are at most
    // 128 characters.
    fun id(obj: JSONObject): String = string(obj, "id", 128).also { require(Regex("[a-z0-9][a-z0-9-]*").matches(it)) }

    require(json.get("schema_version") == 2)
    string(json, "title")
    if (json.has("preview")) {
        require(json.get("preview") is Boolean)
    }
    val items = json.getJSONArray("items").objects()
    require(items.size in 1..5000)
    // associateBy keeps the last object for each id, so a map smaller than the list means an item
    // id is repeated.
    val itemById = items.associateBy(::id)
    require(itemById.size == items.size)
    items.forEach {
        string(it, "ka", 1000)
        string(it, "ru", 1000)
        string(it, "audio", 128)
        require(it.opt("kind") in listOf("letter", "word"))
        // A letter item's ka text must be exactly one character from alphabet.
        if (it.getString("kind") == "letter") require(it.getString("ka") in alphabet)
    }
    val lessons = json.getJSONArray("lessons").objects()
    require(lessons.size in 1..1000)
    val lessonIds = lessons.map(::id)
    require(lessonIds.distinct().size == lessonIds.size)
    // This state is shared across lessons in order. previousItems grows with each lesson's items
    // before its steps are checked, so choices may use items from this lesson and earlier ones.
    // knownLetters grows only from explanation steps. stepIds keeps step ids unique across the
    // whole catalog.
    val previousItems = mutableSetOf<String>()
    val knownLetters = mutableSetOf<String>()
    val stepIds = mutableSetOf<String>()
    lessons.forEach { lesson ->
        string(lesson, "title")
        val lessonItems = lesson.getJSONArray("item_ids").strings()
        require(lessonItems.isNotEmpty() && lessonItems.distinct().size == lessonItems.size && lessonItems.all(itemById::containsKey))
        previousItems += lessonItems
        val steps = lesson.getJSONArray("steps").objects()
        require(steps.size in 1..300)
        steps.forEach { step ->
            require(stepIds.add(id(step)))
            if (step.getString("type") == "explanation") {
                string(step, "text")
                val items = step.getJSONArray("items").strings()
                require(items.isNotEmpty() && items.all(lessonItems::contains))
                // Only letter items teach letters; word items in an explanation add nothing to
                // knownLetters.
                knownLetters += items.map(itemById::getValue).filter { it.getString("kind") == "letter" }.map { it.getString("ka") }
                return@forEach
            }
            require(step.getString("type") == "exercise")
            val mode = string(step, "mode", 32)
            require(mode in authoredStepModes)
            val target = string(step, "target", 128)
            require(target in lessonItems)
            val item = itemById.getValue(target)
            val interaction = string(step, "interaction", 32)
            // Gap, typing and assemble must declare their own interaction, and every other mode
            // must be a choice.
            require(
                interaction ==
                    when (mode) {
                        "gap" -> "gap"
                        "typing" -> "typing"
                        "assemble" -> "assemble"
                        else -> "choice"
                    },
            )
            require(string(step, "hint", 32) in listOf("visible", "on_request", "none"))
            if (interaction == "choice") {
                val choices = step.getJSONArray("choices").strings()
                require(choices.size in 2..8 && choices.distinct().size == choices.size && target in choices)
                require(choices.all(previousItems::contains))
                // Letter shape and letter listening show choices as ka text by default, and other
                // modes as ru. createAuthored uses the same default, so the labels match.
                val display = step.optString("display", if (mode in listOf("letter_shape", "letter_listening")) "ka" else "ru")
                require(display in listOf("ka", "ru"))
                val labels = choices.map { choice -> itemById.getValue(choice).getString(display) }
                // Distinct labels keep each shown option unambiguous: two words with the same ru
                // text cannot both be choices shown in ru.
                require(labels.distinct().size == labels.size)
                // Georgian letters shown in choices must already have been introduced.
                if (display == "ka") {
                    choices.forEach { choice ->
                        itemById.getValue(choice).getString("ka").filter { it.toString() in alphabet }.forEach { require(it.toString() in knownLetters) }
                    }
                }
            }
            // For modes that display the target's ka text, each of its alphabet letters must be
            // known by this step.
            if (mode in listOf("letter_shape", "letter_sound", "meaning", "gap", "typing", "assemble")) {
                item.getString("ka").filter { it.toString() in alphabet }.forEach { require(it.toString() in knownLetters) }
            }
            if (mode == "gap" || mode == "typing") {
                val keyboard = step.getJSONArray("keyboard").strings()
                // The keyboard may hold only known letters and a space, with no repeats. It must
                // include every alphabet letter of the target, so the answer can be typed.
                require(keyboard.isNotEmpty() && keyboard.distinct().size == keyboard.size && keyboard.all { it in knownLetters || it == " " } && item.getString("ka").filter { it.toString() in alphabet }.all { it.toString() in keyboard })
            }
            step.optJSONArray("accepted")?.strings()?.forEach { require(it.length in 1..1000) }
            if (mode == "assemble") {
                // Words are split on single spaces. For a three-word target, an accepted answer
                // with the same words in another order passes, while one that repeats a word in
                // place of another fails.
                val words = item.getString("ka").split(" ")
                require(words.size in 2..20)
                // Every accepted answer must use exactly the same words.
                step.optJSONArray("accepted")?.strings()?.forEach { answer ->
                    require(answer.split(" ").groupingBy { it }.eachCount() == words.groupingBy { it }.eachCount())
                }
            }
            // Both keys are optional, but when present they must name items of this lesson.
            listOf("audio_target", "passage").forEach { key -> if (step.has(key)) require(step.getString(key) in lessonItems) }
            if (mode == "comprehension") {
                val passage = itemById.getValue(step.getString("passage"))
                require(step.getString("presentation") in listOf("audio", "text"))
                if (step.getString("presentation") == "audio") {
                    // Audio comprehension must play the passage itself. Text comprehension instead
                    // needs every passage letter to be known already.
                    require(step.getString("audio_target") == step.getString("passage"))
                } else {
                    passage.getString("ka").filter { it.toString() in alphabet }.forEach { require(it.toString() in knownLetters) }
                }
            }
        }
    }
    val modules = json.getJSONArray("modules").objects()
    require(modules.isNotEmpty())
    val moduleIds = modules.map(::id)
    require(moduleIds.distinct().size == moduleIds.size)
    // Module lesson lists are joined in order and must equal the lesson list exactly. Lessons [a,
    // b, c] pass with modules [[a, b], [c]], but fail with [[b, a], [c]] or when a lesson is
    // missing or repeated.
    val covered = modules.flatMap {
        string(it, "title")
        it.getJSONArray("lesson_ids").strings().also { ids -> require(ids.isNotEmpty()) }
    }
    require(covered == lessonIds)
}

/**
 * With review null, every step yields questions. With a set, only exercise steps whose (target,
 * mode) pair is in the set do, and they get no hints.
 */
fun createAuthored(course: Course, lesson: Lesson, review: Set<Pair<String, String>>?): List<Question> {
    // In review, each failed (item, mode) pair is asked only once.
    val seen = mutableSetOf<Pair<String, String>>()
    return lesson.steps.flatMap { step ->
        if (step.getString("type") == "explanation") {
            // Review skips explanations entirely.
            if (review != null) return@flatMap emptyList()
            // Builds one explanation question per listed item: the step text followed by the
            // item's ka and ru.
            step.getJSONArray("items").strings().map { itemId ->
                val item = course.cards.getValue(itemId)
                Question(UUID.randomUUID().toString(), itemId, "explanation", step.getString("text") + "\n\n" + item.ka + "\n" + item.ru, "", emptyList(), "", emptyList(), item.ka)
            }
        } else {
            val itemId = step.getString("target")
            val item = course.cards.getValue(itemId)
            val mode = step.getString("mode").let {
                // Comprehension is renamed by presentation, so the mode matches authoredModes and
                // the review pairs.
                if (it == "comprehension") if (step.optString("presentation") == "audio") "audio_comprehension" else "text_comprehension" else it
            }
            // seen drops repeats. If ("cat", "typing") is under review and two typing steps target
            // cat, only the first yields a question.
            if (review != null && (Pair(itemId, mode) !in review || !seen.add(Pair(itemId, mode)))) return@flatMap emptyList()
            val display = step.optString("display", if (mode in listOf("letter_shape", "letter_listening")) "ka" else "ru")
            // Modes answered in ka, or choices shown in ka, expect the ka text; the others expect
            // the ru text.
            val shown = if (mode in listOf("gap", "typing", "assemble") || display == "ka") item.ka else item.ru
            var answer = shown
            val defaultPrompt = when (mode) {
                "letter_shape" -> "Найди букву для звука «${item.ru}»"
                "letter_sound" -> item.ka
                "meaning" -> item.ka
                "assemble" -> "Составь фразу: ${item.ru}"
                "listening" -> "Послушай и выбери перевод"
                "letter_listening" -> "Послушай и выбери букву"
                else -> item.ru
            }
            var prompt = step.optString("prompt", defaultPrompt)
            if (mode == "gap") {
                // Gap blanks the first alphabet character. If it sits at index 2, the answer is
                // that character, and the prompt replaces the range from 2 until 3 with ＿,
                // followed by the ru line.
                val letter = item.ka.indices.first { item.ka[it].toString() in alphabet }
                answer = item.ka[letter].toString()
                prompt = item.ka.replaceRange(letter, letter + 1, "＿").toString() + "\n" + item.ru
            }
            // This is empty when the step has no passage, so other prompts are left unchanged.
            val passage = step.optString("passage").takeIf(String::isNotEmpty)?.let { course.cards.getValue(it).ka }.orEmpty()
            val spoken = mode in listOf("listening", "letter_listening") || mode == "audio_comprehension"
            if (mode == "text_comprehension") prompt = "$passage\n\n$prompt"
            // Spoken modes get no hint phrase, since it would show the text to be heard.
            val phrase = if (spoken) "" else "${item.ka} — ${item.ru}\n≈ ${item.hint}"
            // Choices are mapped to labels using the same display as the answer and then shuffled.
            // Assemble gets its target words shuffled. Audio defaults to the passage for text
            // comprehension and to the target otherwise.
            listOf(
                Question(
                    UUID.randomUUID().toString(),
                    itemId,
                    mode,
                    prompt,
                    answer,
                    step.optJSONArray("choices")?.strings()?.map { course.cards.getValue(it).let { card -> if (display == "ka") card.ka else card.ru } }?.shuffled() ?: emptyList(),
                    if (review == null && step.getString("hint") == "visible") phrase else "",
                    step.optJSONArray("keyboard")?.strings() ?: emptyList(),
                    item.ka,
                    step.optJSONArray("accepted")?.strings() ?: emptyList(),
                    step.optString("audio_target", if (mode == "text_comprehension") step.getString("passage") else itemId),
                    passage,
                    spoken,
                    if (mode == "assemble") item.ka.split(" ").shuffled() else emptyList(),
                    if (review == null && step.getString("hint") == "on_request") phrase else "",
                ),
            )
        }
    }
}
