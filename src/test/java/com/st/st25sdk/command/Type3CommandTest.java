/*
 * Exercises a Type 3 command object on a stubbed tag with 8 blocks of 16 bytes. It covers the
 * presence check that returns the NFCID2, byte writes and reads that span blocks, and a
 * single-block update and read. It also covers the errors for a missing block, a tag that does not
 * answer, refused parameters and a polling answer that is too short.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.stubs.Type3TagReader;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class Type3CommandTest {

    private static final byte[] NFCID2 = { 0x02, (byte) 0xFE, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05 };
    private static final byte[] SYSTEM_CODE = { 0x12, (byte) 0xFC };

    private final Type3Command mCmd =
            new Type3Command(new Type3TagReader(NFCID2, new byte[8], SYSTEM_CODE, 8));

    @Test
    public void updatesBlocksThenChecksThem() throws STException {
        byte[] id = mCmd.checkType3TagPresence();
        assertArrayEquals(NFCID2, id);

        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0xA5);
        mCmd.writeBytes(id, 10, data); // end of block 0, all of block 1
        assertArrayEquals(data, mCmd.readBytes(id, 10, 20));
        // Bytes 0..9 were never written, so they keep the stub's initial zeros.
        assertArrayEquals(new byte[10], mCmd.readBytes(id, 0, 10));

        byte[] block = Arrays.copyOf(SYSTEM_CODE, 16);
        // The 11-byte answer is the update response: response code, 8-byte NFCID2 and two status
        // flags.
        assertEquals(11, mCmd.writeBlock(id, 7, block).length);
        assertArrayEquals(block, mCmd.readBlock(id, 7));
    }

    @Test
    public void failedAccessesAndRefusedParameters() {
        // Only blocks 0..7 exist, so block 8 draws an error status.
        STException outOfRange = assertThrows(STException.class, () -> mCmd.readBlock(NFCID2, 8));
        assertEquals(STExceptionCode.NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS, outOfRange.getError());
        // Byte 10 of the error data is the second status flag, after the response code, the NFCID2
        // and the first status flag.
        assertEquals((byte) 0xA8, outOfRange.getErrorData()[10]);

        byte[] otherTag = Arrays.copyOf(NFCID2, 8);
        otherTag[7] = 0; // no answer from the tag
        // Addressed to an NFCID2 that differs in its last byte, the read gets no answer and fails
        // with CMD_FAILED.
        assertEquals(STExceptionCode.CMD_FAILED, error(() -> mCmd.readBlock(otherTag, 0)));

        // Argument checks happen before sending: the command refuses a null argument and a
        // negative offset with BAD_PARAMETER.
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.sensF(SYSTEM_CODE, (byte) 0, (byte) 2)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.check(NFCID2, null, new int[1])));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.readBytes(NFCID2, -1, 4)));
        // An 8-byte SENSF_RES (response code, a 5-byte NFCID2, no PAD, system code) is too short
        Type3Command shortAnswer = new Type3Command(new Type3TagReader(new byte[5], new byte[0], SYSTEM_CODE, 1));
        assertEquals(STExceptionCode.INVALID_DATA, error(shortAnswer::checkType3TagPresence));
    }

    private static STExceptionCode error(ThrowingRunnable call) {
        return assertThrows(STException.class, call).getError();
    }
}
