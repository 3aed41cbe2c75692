/*
 * Maps a mode key to the Russian label used in the skills summary lines.
 */
@file:JvmName("ProgressKt")

package app.renrozo

/**
 * Unknown keys come back unchanged, so any mode still gets a label.
 */
fun modeName(mode: String) = when (mode) {
    "text_comprehension" -> "Понимание текста"; "audio_comprehension" -> "Понимание диалога на слух"; "meaning" -> "Значение слов"; "assemble" -> "Сборка фразы"; "gap" -> "Пропущенная буква"; "reply" -> "Ответ в диалоге"
    "letter_shape" -> "Узнавание букв"; "letter_sound" -> "Буква и звук"; "letter_listening" -> "Звук → буква"; "typing" -> "Письмо"; "explanation" -> "Знакомство и практика вслух"; "listening" -> "Понимание на слух"
    else -> mode
}
