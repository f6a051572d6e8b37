/*
 * Checks how TextIncrementer steps serial text. 0099 plus 2 gives 101, with the leading zeros
 * dropped; A9 plus 1 carries into the letter and gives B0; aa plus 2 gives ac. Chinese or
 * symbol-only text is not stepped and gives an empty string. incrementTrimmed drops the last
 * character first, so A9x steps as A9.
 */
package ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextIncrementerTest {

    @Test
    public void serialTextStepsWithCarry() {
        assertEquals("101", TextIncrementer.incrementSerial("0099", 2));
        assertEquals("B0", TextIncrementer.incrementSerial("A9", 1));
        assertEquals("ac", TextIncrementer.incrementSerial("aa", 2));
    }

    @Test
    public void chineseOrSymbolOnlyTextIsNotIncremented() {
        assertFalse(TextIncrementer.isIncrementable("标签1"));
        assertFalse(TextIncrementer.isIncrementable("--"));
        assertTrue(TextIncrementer.isIncrementable("No.7"));
        assertEquals("", TextIncrementer.incrementSerial("标签1", 1));
    }

    @Test
    public void trimmedCodeDropsItsCheckDigit() {
        assertEquals("B0", TextIncrementer.incrementTrimmed("A9x", 1));
    }
}
