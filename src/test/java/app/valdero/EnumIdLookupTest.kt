/*
 * Checks that EnumIdLookup.findById returns each ValdeRoOption for its own id and throws
 * IllegalStateException for any other id.
 */
package app.valdero

import org.junit.Assert.assertEquals
import org.junit.Test

class EnumIdLookupTest {
    @Test
    fun everyOptionIsFoundByItsId() {
        for (option in ValdeRoOption.values()) assertEquals(option, EnumIdLookup.findById(option.id))
    }

    @Test(expected = IllegalStateException::class)
    fun anUnknownIdThrows() {
        EnumIdLookup.findById("noSuchOption")
    }
}
