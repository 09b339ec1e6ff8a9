/*
 * Exercises Type1Tag and Type1Command against a Type1TagReader built on a seven-byte UID. The
 * first test writes single bytes and 8-byte blocks with the erase and no-erase commands, then
 * reads them back by byte, block, segment and whole memory. The second test shows that frames
 * carrying another UID change nothing and fail to read, and it checks parameter errors. JUnit
 * creates a new instance for each test, so each test starts on its own mReader.
 */
package com.st.st25sdk.type1;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Type1Command;
import com.st.st25sdk.stubs.Type1TagReader;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class Type1TagTest {

    private static final byte[] UID = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 };

    /**
     * The tag answers with these two header bytes, which getHR0 and getHR1 report back at the
     * start of the first test.
     */
    private final Type1TagReader mReader = new Type1TagReader(UID, (byte) 0x12, (byte) 0x48, 512);

    @Test
    public void writesBytesAndBlocksAndReadsThemBack() throws STException {
        Type1Tag tag = new Type1Tag(mReader, UID);
        assertEquals(0x12, tag.getHR0());
        assertEquals(0x48, tag.getHR1());
        assertFalse(tag.isStaticMemoryMap());

        tag.writeEraseByte((byte) 0x08, (byte) 0x5A);
        tag.writeNoEraseByte((byte) 0x08, (byte) 0x81); // bits OR-ed: 0xDB
        assertArrayEquals(new byte[] { 0x08, (byte) 0xDB }, tag.readByte((byte) 0x08));

        byte[] block = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The erase write of zeros comes first so that the no-erase write, which ORs bits into
        // what is stored, leaves exactly the bytes of block.
        tag.writeErase8Bytes((byte) 0x12, new byte[8]);
        tag.writeNoErase8Bytes((byte) 0x12, block);
        // read8Bytes answers with one leading byte before the eight data bytes, hence the range
        // from 1 to 9.
        assertArrayEquals(block, Arrays.copyOfRange(tag.read8Bytes((byte) 0x12), 1, 9));
        // Block 12h is the third block of segment 1.
        assertArrayEquals(block, Arrays.copyOfRange(tag.readSegment((byte) 0x10), 1 + 16, 1 + 24));

        byte[] all = tag.readAll();
        // The readAll answer holds two bytes before the memory, so address 8 sits at index 10 and
        // still holds the OR-ed 0xDB.
        assertEquals((byte) 0xDB, all[2 + 8]);
        assertArrayEquals(UID, new Type1Command(mReader).selectType1Tag());
        assertTrue(tag.checkType1TagPresence());
    }

    @Test
    public void tagAddressedByAnotherUidIgnoresWritesAndFailsReads() throws STException {
        Type1Tag stranger = new Type1Tag(mReader, new byte[] { 9, 9, 9, 9 });
        stranger.writeEraseByte((byte) 0x08, (byte) 0x77); // no reply is tolerated
        // A read has to return data, so the missing reply becomes CMD_FAILED instead of being
        // tolerated as it is for the write.
        assertEquals(STExceptionCode.CMD_FAILED, error(() -> stranger.readByte((byte) 0x08)));
        assertFalse(stranger.checkType1TagPresence());
        // Read through the right UID, address 8 still holds 0x00, so the stranger's write never
        // reached the memory.
        assertEquals(0x00, new Type1Tag(mReader, UID).readByte((byte) 0x08)[1]);

        // A three-byte UID is refused at construction, while the four-byte one above is accepted.
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> new Type1Tag(mReader, new byte[3])));
        Type1Command cmd = new Type1Command(mReader);
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> cmd.rseg((byte) 0, null)));
    }

    /**
     * Returns the code of the STException that the call must throw; assertThrows fails the test
     * when nothing is thrown or when another exception type is thrown.
     */
    private static STExceptionCode error(ThrowingRunnable call) {
        return assertThrows(STException.class, call).getError();
    }
}
