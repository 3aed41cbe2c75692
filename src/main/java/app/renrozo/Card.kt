/*
 * Holds one study card's text, audio path and letter flag.
 */
package app.renrozo

data class Card(
	val id: String,
	val ka: String,
	val ru: String,
	val hint: String,
	val letter: Boolean,
	val audio: String,
	val attribution: String = ""
)
