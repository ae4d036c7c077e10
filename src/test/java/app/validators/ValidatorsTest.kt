/*
 * Checks six field validators against annotations read from Form. Each test looks up a property's
 * annotation by reflection and passes it, with the field name, to initialize. It then feeds values
 * to isValid and reads message. The expected texts show that message is built from the field name
 * and the annotation's bounds, and that after a failed check it names the side that failed. Every
 * test calls initialize before isValid.
 */
package app.validators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import validation.Annotated
import validation.Captioned
import validation.Described
import validation.IntLimit
import validation.IntRange
import validation.LongRange

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {
    /**
     * The property values are never used: only the annotations on the backing fields that
     * getDeclaredField finds are read, so the suppression covers properties that no code touches.
     */
    @Suppress("unused")
    private class Form {
        @IntRange(min = 1, max = 10) val count = 0
        @IntLimit(min = 2, max = 4) val code = ""
        @LongRange(min = -5, max = 5) val offset = 0L
        @Described val title = ""
        @Described(message = "say something") val comment = ""
        @Annotated val name = ""
        @Captioned val owner = ""
    }

    /**
     * The reified type lets one helper fetch any annotation class from the named Form field.
     */
    private inline fun <reified A : Annotation> annotation(field: String): A =
        Form::class.java.getDeclaredField(field).getAnnotation(A::class.java)

    @Test
    fun intRangeAcceptsBothBoundsAndNamesTheOneBroken() {
        // initialize gets the field name, which is used in message, and the annotation that
        // carries min 1 and max 10.
        val validator = IntRangeValidator().apply { initialize("count", annotation<IntRange>("count")) }
        // Both bounds are inclusive: 1 and 10 pass, 0 and 11 fail.
        assertTrue(validator.isValid(1) && validator.isValid(10))
        assertFalse(validator.isValid(0))
        // Each failure rewrites message, so it reflects only the latest failed value: 0 gives the
        // lower bound and 11 the upper.
        assertEquals("count must >= 1", validator.message)
        assertFalse(validator.isValid(11))
        assertEquals("count must <= 10", validator.message)
        // Unlike NotBlank, this validator fails on null and gives null its own message.
        assertFalse(validator.isValid(null))
        assertEquals("count is null", validator.message)
    }

    @Test
    fun lengthCountsCharactersWithinBothBounds() {
        val validator = LengthValidator().apply { initialize("code", annotation<IntLimit>("code")) }
        // Length is the character count of the string: with min 2 and max 4, "ab" (2) and "abcd"
        // (4) pass, while "a" (1) and "abcde" (5) fail.
        assertTrue(validator.isValid("ab") && validator.isValid("abcd"))
        assertFalse(validator.isValid("a"))
        assertEquals("code length must >= 2", validator.message)
        assertFalse(validator.isValid("abcde"))
        assertEquals("code length must <= 4", validator.message)
        assertFalse(validator.isValid(null))
    }

    @Test
    fun longRangeAcceptsBothBoundsAndRejectsNull() {
        val validator = LongRangeValidator().apply { initialize("offset", annotation<LongRange>("offset")) }
        // Negative bounds work the same way: -5 and 5 are inclusive, and -6 and 6 fall outside.
        assertTrue(validator.isValid(-5L) && validator.isValid(5L))
        assertFalse(validator.isValid(-6L))
        assertFalse(validator.isValid(6L))
        // Only the upper-side message is asserted, after the 6L failure.
        assertEquals("offset must <= 5", validator.message)
        assertFalse(validator.isValid(null))
    }

    @Test
    fun notBlankLetsNullPassAndFallsBackToAFieldMessage() {
        val validator = NotBlankValidator().apply { initialize("title", annotation<Described>("title")) }
        // Null counts as valid here, and " a " passes because it holds a non-space character.
        assertTrue(validator.isValid(null) && validator.isValid(" a "))
        assertFalse(validator.isValid("  "))
        assertEquals("title can't be blank", validator.message)
        // A message set on the annotation replaces the default "<field> can't be blank", and it is
        // already in place right after initialize, before any isValid call.
        assertEquals("say something",
            NotBlankValidator().apply { initialize("comment", annotation<Described>("comment")) }.message)
    }

    @Test
    fun notEmptyRejectsNullAndEmptyButNotBlank() {
        val validator = NotEmptyValidator().apply { initialize("name", annotation<Annotated>("name")) }
        // This is the opposite null rule to NotBlank: both null and "" fail.
        assertFalse(validator.isValid(null) || validator.isValid(""))
        // A single space is not empty, so it passes even though it is blank.
        assertTrue(validator.isValid(" "))
        assertEquals("name can't be empty", validator.message)
    }

    @Test
    fun notNullRejectsOnlyNull() {
        val validator = NotNullValidator().apply { initialize("owner", annotation<Captioned>("owner")) }
        assertFalse(validator.isValid(null))
        // An empty string is still non-null, so it passes.
        assertTrue(validator.isValid(""))
        assertEquals("owner can't be null", validator.message)
    }
}
