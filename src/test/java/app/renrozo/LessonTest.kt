package app.renrozo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LessonTest {
    @Before
    fun audio() {
        // Robolectric's media player plays only sources it is told about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    @Test
    fun aLessonRunsThroughEachKindOfStepToItsScoreAndIsMarkedDone() {
        val screen = Screen()
        screen.tap("Буквы ა и მ")
        assertTrue(screen.texts().any { it.startsWith("Это первые буквы") && it.endsWith("ა\nа") })
        screen.tap("Дальше", "Дальше")
        // A choice answered right, with the hint asked for.
        assertTrue("Найди букву для звука «а»" in screen.texts())
        screen.tap("Подсказка")
        assertTrue(screen.activity.model.assisted && "ა — а\n≈ a" in screen.texts())
        screen.tap("ა", "Проверить")
        assertTrue("Верно!" in screen.texts())
        screen.tap("Дальше")
        // A choice answered wrong, under a visible hint.
        assertTrue("მ — м\n≈ m" in screen.texts())
        screen.tap("а", "Проверить")
        assertTrue("Неверно. Правильный ответ: м" in screen.texts() && "მ" in screen.texts())
        assertEquals(2 to 1, screen.activity.model.database.totals())
        screen.tap("Дальше")
        // A listening question can be checked only once its audio was played.
        screen.tap("ა")
        assertFalse(screen.button("Проверить").isEnabled)
        screen.tap("▶ Слушать")
        assertTrue(screen.activity.model.listened && screen.button("Проверить").isEnabled)
        screen.tap("Проверить", "Дальше", "Дальше")
        // Typing with the lesson keyboard's keys.
        screen.tap("მ", "ა", "მ", "ა")
        assertEquals("მამა", screen.activity.answer.text.toString())
        screen.tap("Проверить", "Дальше")
        assertTrue("Готово: 3 из 4" in screen.texts())
        assertTrue(screen.activity.model.questions.isEmpty() && screen.activity.model.database.session() == null)
        assertTrue(screen.texts().any { it.startsWith("✓ Буквы ა и მ") })
    }

    @Test
    fun gapAndAssembleAreAnsweredWithTheirKeysAndWords() {
        val screen = Screen()
        screen.tap("Мама и папа", "Дальше", "Дальше", "мама", "Проверить", "Дальше", "▶ Слушать", "мама", "Проверить", "Дальше")
        assertTrue("＿ედა\nмама" in screen.texts())
        screen.tap("ე", "დ")
        assertEquals("დ", screen.activity.value)
        screen.tap("Проверить")
        assertTrue("Верно!" in screen.texts())
        screen.tap("Дальше", "დედა")
        // A word is disabled once used as often as it occurs, and erasing gives it back.
        assertFalse(screen.button("დედა").isEnabled)
        screen.tap("Стереть")
        assertTrue(screen.button("დედა").isEnabled)
        screen.tap("დედა", "და", "მამა", "Проверить")
        assertTrue("Верно!" in screen.texts())
        assertEquals(4 to 4, screen.activity.model.database.totals())
    }

    @Test
    fun aReviewClearsAMistakeAfterTwoUnassistedRightAnswers() {
        Progress(RuntimeEnvironment.getApplication()).use {
            it.record(Question("old", "l-m", "letter_sound", "მ", "м", listOf("а", "м"), "", emptyList(), "მ"), "а", "letters-1", "alphabet", false, false)
        }
        val screen = Screen()
        repeat(2) {
            screen.tap("Повторить ошибки (1)")
            assertTrue(screen.activity.model.reviewing && "1 / 1" in screen.texts() && "Подсказка" !in screen.texts())
            screen.tap("м", "Проверить", "Дальше")
            assertTrue("Готово: 1 из 1" in screen.texts())
        }
        assertTrue(screen.texts().none { it.startsWith("Повторить ошибки") })
        assertTrue(screen.activity.model.database.completed().isEmpty())
    }

    @Test
    fun listeningShowsTheCardsAttributionAndTheLessonsSources() {
        val screen = Screen()
        screen.tap("Привет и пока", "▶ Слушать")
        assertTrue(screen.activity.model.listened)
        assertTrue("Голос: синтезатор речи eSpeak NG" in screen.texts() && "Озвучено синтезатором речи eSpeak NG" in screen.texts())
    }

    @Test
    fun aStoredSessionThatFailsToLoadIsDiscarded() {
        Progress(RuntimeEnvironment.getApplication()).use { it.saveSession("{\"folder\":\"../courses\"}", "{}") }
        val screen = Screen()
        assertTrue("Грузинский с нуля" in screen.texts() && screen.activity.model.database.session() == null)
    }

    @Test
    fun aLessonResumesAfterTheAppIsClosed() {
        val first = Screen()
        first.tap("Буквы ა и მ", "Дальше", "Дальше", "ა", "Проверить", "Дальше", "а")
        first.controller.pause().stop().destroy()
        first.settle()
        val screen = Screen()
        assertTrue("4 / 7" in screen.texts())
        assertEquals("а", screen.activity.answer.text.toString())
        assertEquals(1, screen.activity.model.score)
        screen.tap("Проверить")
        screen.controller.pause().stop().destroy()
        val again = Screen()
        assertTrue("Неверно. Правильный ответ: м" in again.texts())
    }
}
