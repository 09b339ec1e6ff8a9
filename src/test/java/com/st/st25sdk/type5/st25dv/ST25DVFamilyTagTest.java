package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.stubs.ST25DVTypeTagReader;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ST25DVFamilyTagTest {

    private static final byte[] UID = { (byte) 0xE0, 0x02, 0x35, 0x10, 0x20, 0x30, 0x40, 0x50 };

    // 128 blocks of 4 bytes: ENDAi from 0 to 15
    private final ST25DVTypeTagReader mTag = new ST25DVTypeTagReader(UID, 128);

    /**
     * Lets the tests pass lambdas and method references that throw checked exceptions, which
     * Runnable cannot.
     */
    private interface TagCall {
        void run() throws Exception;
    }

    /**
     * The AssertionError from fail() is not an STException, so a call that returns normally still
     * fails the test. An exception other than STException propagates, and a wrong error code fails
     * assertEquals.
     */
    private static void assertError(STException.STExceptionCode code, TagCall call) throws Exception {
        try {
            call.run();
            fail();
        } catch (STException e) {
            assertEquals(code, e.getError());
        }
    }

    /**
     * Area numbers are 1-based, so the size of area n is sizes[n - 1].
     */
    private static void assertAreas(ST25DVTag tag, Integer... sizes) throws STException {
        assertEquals(sizes.length, tag.getNumberOfAreas());
        for (int area = 1; area <= sizes.length; area++) {
            assertEquals((int) sizes[area - 1], tag.getAreaSizeInBytes(area));
        }
    }

    /**
     * The list order must match the addresses. Entry i gets 0x40 + 4 * i, for example 0x40, 0x44
     * and so on, up to 0x60 for nine registers. assertSame checks that a refresh updates the
     * existing STRegister objects in place instead of replacing them.
     */
    private void assertRefreshReadsEveryRegister(ST25DVTag tag, Integer... addresses) throws STException {
        List<STRegister> registers = tag.getRegisterList();
        assertEquals(addresses.length, registers.size());
        tag.refreshRegistersStatus();
        // Bits 0 and 1 stay clear: in register 3 they kill the tag
        for (int i = 0; i < addresses.length; i++) {
            mTag.getRegister(addresses[i]).mValue = 0x40 + 4 * i;
        }
        tag.refreshRegistersStatus();
        for (int i = 0; i < addresses.length; i++) {
            assertSame(registers.get(i), tag.getRegister(addresses[i]));
            assertEquals(0x40 + 4 * i, registers.get(i).getRegisterValue());
        }
    }

    @Test
    public void st25tvHighDensityTag() throws Exception {
        ST25TVHighDensityTag tag = new ST25TVHighDensityTag(mTag, UID);
        assertEquals(512, tag.getMemSizeInBytes());
        assertAreas(tag, 512);

        // With ENDA1 = 3, area 1 ends at (3 + 1) * 32 = 128 bytes, and area 2 takes the remaining
        // 512 - 128 = 384 bytes.
        tag.getRegister(5).setRegisterValue(3);
        assertEquals(3, mTag.getRegister(5).mValue);
        assertAreas(tag, 128, 384);
        assertEquals(64, tag.getAreaPasswordLength(2));
        assertError(STException.STExceptionCode.NOT_SUPPORTED, tag::enableMailbox);

        assertRefreshReadsEveryRegister(tag, 3, 4, 5, 6, 7, 8, 9, 10, 15);

        tag.killRf(ST25TVHighDensityTag.KillMode.KILL_MUTE);
        assertEquals(0x42, mTag.getRegister(3).mValue);
        assertError(STException.STExceptionCode.RFREADER_NO_RESPONSE, tag.getRegister(4)::updateCache);
    }

    @Test
    public void st25tvcHighDensityTag() throws Exception {
        ST25TVCHighDensityTag tag = new ST25TVCHighDensityTag(mTag, UID);
        // ENDA1 = 3 ends area 1 at 128 bytes, ENDA2 = 7 ends area 2 at 256 bytes, and ENDA3 = 15
        // leaves 256 bytes for area 3.
        tag.getRegister(5).setRegisterValue(3);
        tag.getRegister(7).setRegisterValue(7);
        assertAreas(tag, 128, 128, 256);
        assertEquals(64, tag.getAreaPasswordLength(3));
        assertError(STException.STExceptionCode.BAD_PARAMETER, () -> tag.getAreaPasswordLength(4));

        assertRefreshReadsEveryRegister(tag, 3, 4, 5, 6, 7, 8, 9, 10, 15);

        // KILL_ERROR adds bit 0 (0x40 | 0x01). Every later frame then gets an error response with
        // flag 0x01 and code 0x0F.
        tag.killRf(ST25TVCHighDensityTag.KillMode.KILL_ERROR);
        assertEquals(0x41, mTag.getRegister(3).mValue);
        try {
            tag.getRegister(4).updateCache();
            fail();
        } catch (STException e) {
            assertArrayEquals(new byte[] { 0x01, 0x0F }, e.getErrorData());
        }
    }

    @Test
    public void st25tvpTag() throws Exception {
        ST25TVPTag tag = new ST25TVPTag(mTag, UID);
        // ENDA1 = 11 ends area 1 at 12 * 32 = 384 bytes.
        tag.getRegister(5).setRegisterValue(11);
        assertAreas(tag, 384, 128);

        assertEquals(1, tag.getDynamicRegisterList().size());
        mTag.getDynamicRegister(ST25DVTypeTagReader.EH_CTRL_DYN).mValue = 0x0D;
        assertEquals(0x0D, tag.getDynamicRegister(2).getRegisterValue());

        tag.manageGpoCommand(ST25DVTag.GpoCommand.INTERRUPT, (byte) 0);
        assertEquals(0x80, mTag.mGpoValue);

        assertRefreshReadsEveryRegister(tag, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15);

        // Register 3 is entry 3 of this list, so it holds 0x40 + 12 = 0x4C; bit 0 turns it into
        // 0x4D.
        tag.killTag(ST25TVPTag.KillMode.KILL_ERROR);
        assertEquals(0x4D, mTag.getRegister(3).mValue);
    }

    @Test
    public void passwordNumbersAndKillModesOfAnotherTagAreRefused() throws Exception {
        ST25TVHighDensityTag tag = new ST25TVHighDensityTag(mTag, UID);
        assertEquals(64, tag.getPasswordLength(3));
        assertError(STException.STExceptionCode.BAD_PARAMETER, () -> tag.getPasswordLength(4));
        assertError(STException.STExceptionCode.BAD_PARAMETER, () -> new ST25DVTag(mTag, UID).getPasswordLength(-1));
        assertError(STException.STExceptionCode.NOT_SUPPORTED,
                () -> tag.killRf(ST25TVCHighDensityTag.KillMode.KILL_ERROR));
        // A register still at 0 shows the refused kill wrote nothing.
        assertEquals(0, mTag.getRegister(3).mValue);
    }

    @Test
    public void mailboxMessagesBetweenRfAndHost() throws Exception {
        ST25DVTag tag = new ST25DVTag(mTag, UID);
        assertFalse(tag.isMailboxEnabled(true));
        tag.enableMailbox();
        assertTrue(tag.isMailboxEnabled(true));

        byte[] message = { 1, 2, 3, 4, 5 };
        assertEquals(0, tag.writeMailboxMessage(3, message, (byte) 0x22));
        assertTrue(tag.hasRFPutMsg(true));
        assertEquals(3, tag.readMailboxMessageLength());
        assertArrayEquals(new byte[] { 0, 1, 2, 3 }, tag.readMailboxMessage(0, 0, (byte) 0x02));
        assertError(STException.STExceptionCode.CMD_FAILED, () -> tag.fastWriteMailboxMessage(message));
        assertArrayEquals(new byte[] { 1, 2, 3 }, mTag.hostReadMessage());

        assertTrue(mTag.hostPutMessage(new byte[] { 9, 8, 7, 6 }));
        assertArrayEquals(new byte[] { 0, ST25DVTag.MB_CTRL_DYN_MB_EN | ST25DVTag.MB_CTRL_DYN_HOST_PUT_MSG },
                tag.fastReadDynConfig(ST25DVTag.MB_CTRL_DYN, (byte) 0x22));
        // The read ends at byte 3 of 4, so HOST_PUT_MSG stays set.
        assertArrayEquals(new byte[] { 0, 8, 7 }, tag.fastReadMailboxMessage(1, 2, (byte) 0x22));
        assertTrue(tag.hasHostPutMsg(true));
        // A length of 0 reads up to the end of the message, and reaching the end clears
        // HOST_PUT_MSG.
        assertArrayEquals(new byte[] { 0, 7, 6 }, tag.readMailboxMessage(2, 0));
        assertFalse(tag.hasHostPutMsg(true));

        assertTrue(mTag.hostPutMessage(message));
        tag.resetMailbox();
        assertArrayEquals(new byte[] { 0, ST25DVTag.MB_CTRL_DYN_MB_EN }, tag.readDynConfig(ST25DVTag.MB_CTRL_DYN, (byte) 0x22));
    }
}
