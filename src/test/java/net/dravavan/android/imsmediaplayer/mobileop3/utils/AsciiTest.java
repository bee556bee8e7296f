package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The ISO 8859-2 table: ASCII stays itself, the upper half maps to its Latin-2 letters.
 */
public class AsciiTest {

    @Test
    public void asciiStaysItselfAndLatin2LettersAreMapped() {
        assertEquals('\'', Ascii.vrat_ascii('\''));
        assertEquals('"', Ascii.vrat_ascii('"'));
        assertEquals('\u010d', Ascii.vrat_ascii(0xE8)); // č
    }
}
