package app.renrozo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheSeedCourseOnTheLearnTab() {
        val screen = Screen()
        val texts = screen.texts()
        assertTrue(texts.toString(), "Грузинский с нуля" in texts)
        assertTrue("Первые буквы" in texts && "Первые фразы" in texts)
        assertTrue("Буквы ა и მ\nПервые буквы и первое слово" in texts && "Это мама\nПервое чтение" in texts)
        assertEquals(false, screen.view("Учиться").isEnabled)
    }
}
