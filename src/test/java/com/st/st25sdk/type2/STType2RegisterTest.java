/*
 * Checks ST25TN register classes on a Type 2 tag. Each register is bound to a block number through
 * the tag's Type2Command, decodes its fields from that block's bytes and writes changes back into
 * the same block. Registers created as OTP may write an OTP block such as the dynamic lock block
 * 98, while a non-OTP register bound to that block is refused.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.stubs.Type2TagReader;
import com.st.st25sdk.type2.st25tn.ST25TNRegisterAndefConfiguration;
import com.st.st25sdk.type2.st25tn.ST25TNRegisterDynAndSysLocks;

import org.junit.Test;

import static com.st.st25sdk.type2.Type2TagTest.UID;
import static com.st.st25sdk.type2.Type2TagTest.assertFails;
import static com.st.st25sdk.type2.Type2TagTest.newTag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class STType2RegisterTest {

    @Test
    public void st25tnRegistersReadAndWriteTheirBlockLsbFirst() throws Exception {
        STType2Tag tag = newTag(new Type2TagReader(UID, true));
        // Block 40 gets ANDEF block 5 in byte 0 and the flag byte 0x45 in byte 1, from which the
        // getters below derive their results.
        tag.writeBlocks(40, new byte[] { 0x05, 0x45, 0x00, 0x00 });
        ST25TNRegisterAndefConfiguration andef = ST25TNRegisterAndefConfiguration.newInstance(tag.getType2Command(), 40);
        assertEquals(5, andef.getAndefBlock());
        assertTrue(andef.isAndefCustomMsgEnabled());
        assertTrue(andef.isUniqueTapCodeEnabled());
        assertEquals(1, andef.getAndefByte());
        andef.setAndefBlock((byte) 0x09);
        // Only byte 0 changes, so the setter rewrites the block while keeping the flag byte.
        assertArrayEquals(new byte[] { 0x09, 0x45, 0x00, 0x00 }, tag.readBlocks(40, 1));

        // The dynamic lock block is OTP: an OTP register writes it, another register may not
        tag.writeBlocks(98, new byte[] { 0x01, 0x00, 0x00, 0x00 }, true);
        ST25TNRegisterDynAndSysLocks locks = ST25TNRegisterDynAndSysLocks.newInstance(tag.getType2Command(), 98);
        locks.setLockBit("DYNLOCK_1", 3);
        // Bit 3 of DYNLOCK_1 becomes 0x08 in byte 1, next to the preset 0x01 in byte 0.
        assertArrayEquals(new byte[] { 0x01, 0x08, 0x00, 0x00 }, tag.readBlocks(98, 1));
        // A new instance rereads the block, so the value comes from the tag and not from the
        // object that wrote it.
        assertEquals(0x08, ST25TNRegisterDynAndSysLocks.newInstance(tag.getType2Command(), 98).getDynLock1());

        ST25TNRegisterAndefConfiguration notOtp = ST25TNRegisterAndefConfiguration.newInstance(tag.getType2Command(), 98);
        // Binding a register that is not OTP to block 98 makes its write fail before it changes
        // the block.
        assertFails(STExceptionCode.NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED, () -> notOtp.setAndefBlock((byte) 0x3F));
    }
}
