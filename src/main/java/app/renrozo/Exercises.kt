/*
 * Builds the question list for one lesson of a course. A lesson with authored steps is handed to
 * createAuthored; otherwise six question types are generated in fixed order, each for the matching
 * cards, so questions are grouped by type and then by card order. Letter questions draw
 * distractors from letter cards of this and earlier lessons, and word questions from this lesson's
 * cards. A review set limits the output to the listed card-and-type pairs.
 */
package app.renrozo

import java.util.UUID

object Exercises {
    /**
     * Example: "  Hello,  World! " becomes "hello,  world" after trimming, lowercasing and
     * stripping edge punctuation, then "hello, world" once whitespace runs collapse.
     */
    fun normalize(s: String): String = s.trim().lowercase().trim(' ', '.', '!', '?', ',', '。').replace(Regex("\\s+"), " ")

    fun create(course: Course, lesson: Lesson, review: Set<Pair<String, String>>? = null): List<Question> {
        if (lesson.steps.isNotEmpty()) return createAuthored(course, lesson, review)
        // Letters from lessons before this one; if the lesson id is not in the course, takeWhile
        // keeps every lesson.
        val before = course.lessons.takeWhile { it.id != lesson.id }.flatMap { it.cards }.filter { it.letter }
        val letters = before + lesson.cards.filter { it.letter }
        val questions = mutableListOf<Question>()
        fun add(card: Card, type: String, prompt: String, answer: String, options: List<String>, hint: String?, tiles: List<String> = emptyList()) {
            // In review mode only the requested (card, type) pairs are asked, and without hints.
            if (review != null && (card.id to type) !in review) return
            // Up to two distinct wrong options plus the answer, so at most three choices; tile
            // questions get none.
            val choices = if (tiles.isNotEmpty()) emptyList() else (options.distinct().filter { it != answer }.shuffled().take(2) + answer).shuffled()
            questions += Question(UUID.randomUUID().toString(), card.id, type, prompt, answer, choices, if (review == null) hint.orEmpty() else "", tiles, card.ka)
        }
        listOf("letter_shape", "letter_sound", "meaning", "listening", "gap", "typing").forEach { type ->
            lesson.cards.forEach { card ->
                when {
                    card.letter && type == "letter_shape" -> add(card, type, "Найди букву для звука «${card.ru}»", card.ka, letters.map(Card::ka), "${card.ka} ≈ ${card.ru}")
                    card.letter && type == "letter_sound" -> add(card, type, card.ka, card.ru, letters.map(Card::ru), "")
                    !card.letter && type == "meaning" -> add(card, type, card.ka, card.ru, lesson.cards.map(Card::ru), "≈ ${card.hint}")
                    !card.letter && type == "listening" -> add(card, type, "Послушай и выбери перевод", card.ru, lesson.cards.map(Card::ru), "")
                    // Gap and typing questions appear only when the lesson has a keyboard, which
                    // becomes their tiles.
                    !card.letter && lesson.keyboard.isNotEmpty() && type == "gap" -> {
                        val index = card.ka.indices.random()
                        // One random character is hidden, e.g. "abc" with index 1 shows "a＿c" and
                        // expects "b".
                        add(card, type, "${card.ka.replaceRange(index, index + 1, "＿")}\n${card.ru}", card.ka[index].toString(), emptyList(), "", lesson.keyboard)
                    }
                    !card.letter && lesson.keyboard.isNotEmpty() && type == "typing" -> add(card, type, card.ru, card.ka, emptyList(), "", lesson.keyboard)
                }
            }
        }
        return questions
    }
}
