/*
 * Lesson data: cards, keyboard tiles, and optional authored steps that make Exercises.create call
 * createAuthored.
 */
package app.renrozo

import org.json.JSONObject

data class Lesson(
    val id: String,
    val title: String,
    val note: String,
    val cards: List<Card>,
    val keyboard: List<String>,
    val steps: List<JSONObject> = emptyList(),
    val sources: List<String> = emptyList(),
)
