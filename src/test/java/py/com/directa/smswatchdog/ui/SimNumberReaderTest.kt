package py.com.directa.smswatchdog.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SimNumberReaderTest {
    @Test fun normalizesParaguayanNumbers() {
        assertEquals("+595981123456", SimNumberReader.normalizePy("0981 123 456"))
        assertEquals("+595981123456", SimNumberReader.normalizePy("+595 981 123456"))
        assertEquals("+595981123456", SimNumberReader.normalizePy("0595981123456"))
        assertNull(SimNumberReader.normalizePy("021 123456"))
        assertNull(SimNumberReader.normalizePy("+54 9 11 1234 5678"))
        assertNull(SimNumberReader.normalizePy(""))
    }
}
