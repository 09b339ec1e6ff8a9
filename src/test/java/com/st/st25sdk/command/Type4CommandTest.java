/*
 * Checks that error status words from a stubbed Type 4 tag, activated through ISO 14443-4
 * selection, come back as CMD_FAILED exceptions whose error data is the 2-byte status word.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.stubs.Type4TagReader;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class Type4CommandTest {

    private static void assertStatusWord(int statusWord, STException e) {
        assertEquals(STException.STExceptionCode.CMD_FAILED, e.getError());
        // The status word is split MSB first, so 0x6A82 becomes {0x6A, 0x82}.
        assertArrayEquals(new byte[] { (byte) (statusWord >> 8), (byte) statusWord }, e.getErrorData());
    }

    @Test
    public void errorStatusWordsBecomeExceptionsCarryingTheAnswer() throws Exception {
        byte[] uid = { 0x02, (byte) 0xC4, 0x00, 0x11, 0x22, 0x33, 0x44 };
        Type4TagReader reader = new Type4TagReader(uid, 1, 64);
        new Iso14443aCommand(reader).iso14443aSelectTag(uid, (byte) 0x80);
        Type4Command cmd = new Type4Command(reader);

        // The stub rejects the mapping-version-1 application select with 0x6A82, while the select
        // sequence below succeeds.
        assertStatusWord(0x6A82, assertThrows(STException.class, cmd::selectNdefTagApplicationMappingVersion1));
        cmd.selectNdefTagApplicationSequence();
        assertStatusWord(0x6A82, assertThrows(STException.class, () -> cmd.selectFile(0x1234)));
        cmd.selectFile(0xE103);
        // With file E103 selected, a read of 10 bytes at offset 10 draws 0x6B00.
        assertStatusWord(0x6B00, assertThrows(STException.class, () -> cmd.readBinary(10, 10)));
    }
}
