/*
 * Checks how a Type 5 command writes NDEF data into a stubbed tag whose 64-byte memory starts with
 * every byte set to FILL, so any byte a write leaves alone is still recognisable. A message
 * written from a start block lands at byte block × 4. The asserts compare memory slices with
 * slices of the message's TLV form from formatType5.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.stubs.Type5TagReader;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ANdefType5CommandTest {

    private static final byte[] UID = { (byte) 0xE0, 0x02, 0x26, 0x11, 0x22, 0x33, 0x44, 0x55 };
    private static final byte FILL = 0x5A;

    private Type5TagReader mTag;
    private ANdefType5Command mCommand;

    @Before
    public void setUp() {
        mTag = new Type5TagReader(UID, 16, false);
        Arrays.fill(mTag.mMemory, FILL);
        mCommand = new ANdefType5Command(mTag, UID);
    }

    private static NDEFMsg twoRecordMessage() throws STException {
        // URI record: header 0x11, type length 1, payload length 12 (prefix byte plus the 11
        // characters of example.com), 16 bytes in all. The text record below is 10 bytes, so the
        // records total 26.
        byte[] uri = { 0x11, 0x01, 0x0C, 'U', 0x04, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'c', 'o', 'm' };
        byte[] text = { 0x11, 0x01, 0x06, 'T', 0x02, 'e', 'n', 'a', 'b', 'c' };
        byte[] records = new byte[uri.length + text.length];
        System.arraycopy(uri, 0, records, 0, uri.length);
        System.arraycopy(text, 0, records, uri.length, text.length);
        return new NDEFMsg(records);
    }

    private byte[] memory(int from, int to) {
        return Arrays.copyOfRange(mTag.mMemory, from, to);
    }

    private static byte[] filled(int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, FILL);
        return data;
    }

    @Test
    public void writeAndefMessageKeepsTheMacroMappedRegion() throws Exception {
        NDEFMsg msg = twoRecordMessage();
        byte[] ndef = msg.formatType5();
        // 29 = TLV tag 0x03, one length byte, the 26 record bytes and the 0xFE terminator.
        assertEquals(29, ndef.length);

        // Region at bytes 10..17 of the message, i.e. tag bytes 14..21 (from block 1)
        mCommand.writeAndefMessage(1, msg, 10, 8, (byte) 0x22, UID);

        assertArrayEquals(filled(4), memory(0, 4));
        // Block 1 starts at tag byte 4, so message bytes 0..9 fill tag bytes 4..13.
        assertArrayEquals(Arrays.copyOfRange(ndef, 0, 10), memory(4, 14));
        assertArrayEquals(filled(8), memory(14, 22));
        // After the 8 skipped bytes, message bytes 18..28 continue at tag bytes 22..32.
        assertArrayEquals(Arrays.copyOfRange(ndef, 18, 29), memory(22, 33));
        assertArrayEquals(filled(64 - 33), memory(33, 64));
    }

    @Test
    public void emptyMessageIsWrittenWholeWithoutAddress() throws Exception {
        mCommand.writeAndefMessage(2, new NDEFMsg(), 0, 0, (byte) 0x02, null);

        // Block 2 starts at byte 8, and the 3-byte empty TLV leaves the block's fourth byte as
        // FILL.
        assertArrayEquals(new byte[] { 0x03, 0x00, (byte) 0xFE, FILL }, memory(8, 12));
        assertArrayEquals(filled(8), memory(0, 8));
    }

    @Test
    public void regionOutsideTheDataIsRefused() throws Exception {
        NDEFMsg msg = twoRecordMessage();
        int[][] offsetAndSize = { { 29, 1 }, { 10, 19 } };
        for (int[] region : offsetAndSize) {
            try {
                mCommand.writeAndefMessage(1, msg, region[0], region[1], (byte) 0x22, UID);
                fail();
            } catch (STException e) {
                assertEquals(STException.STExceptionCode.BAD_PARAMETER, e.getError());
            }
        }
        // Both refusals come before anything is written, since memory is still all FILL.
        assertArrayEquals(filled(64), mTag.mMemory);
    }

    @Test
    public void writeBeyondTheMemoryRaisesTheTagError() {
        try {
            // Bytes 62..64 cross the end of the 64-byte memory, so the tag refuses the write.
            mCommand.writeBytes(62, new byte[] { 1, 2, 3 }, (byte) 0x22, UID);
            fail();
        } catch (STException e) {
            assertEquals(STException.STExceptionCode.CMD_FAILED, e.getError());
            // The error data is the tag's answer: error flag 0x01, then error code 0x10.
            assertArrayEquals(new byte[] { 0x01, 0x10 }, e.getErrorData());
        }
    }
}
