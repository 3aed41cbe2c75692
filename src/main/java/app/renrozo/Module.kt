/*
 * Immutable module record holding its id, title, description and ordered lesson ids.
 */
package app.renrozo

data class Module(
    val id: String,
    val title: String,
    val description: String,
    val lessonIds: List<String>
)
