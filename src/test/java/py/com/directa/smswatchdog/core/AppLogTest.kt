package py.com.directa.smswatchdog.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    @Test fun keepsLast200LinesNewestFirst() {
        AppLog.init(RuntimeEnvironment.getApplication())
        repeat(205) { AppLog.i("linha $it") }
        val lines = AppLog.tail(500).lines()
        assertEquals(200, lines.size)
        assertTrue(lines.first().endsWith("linha 204"))
        assertTrue(lines.last().endsWith("linha 5"))
    }
}
