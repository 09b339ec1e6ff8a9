/*
 * Checks static and dynamic locking on Type 2 tags, reusing UID, newTag and assertFails from
 * Type2TagTest. The static lock class works on a Type2Command, either a bare one on the reader or
 * the tag's own one. It sets both static lock bytes to 0xFF, refuses to lock again, and refuses a
 * partial pattern already on the tag. The dynamic lock class takes its geometry from the first TLV
 * the tag parses and its state from the six lock bytes at 392. It returns a buffer that the caller
 * writes back with the OTP override.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.stubs.Type2TagReader;

import org.junit.Test;

import static com.st.st25sdk.type2.Type2TagTest.UID;
import static com.st.st25sdk.type2.Type2TagTest.assertFails;
import static com.st.st25sdk.type2.Type2TagTest.newTag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LockType2Test {

    @Test
    public void staticLockBytesLockTheStaticArea() throws Exception {
        Type2TagReader reader = new Type2TagReader(UID, true);
        newTag(reader); // selects the tag
        StaticLockType2 lock = new StaticLockType2(new Type2Command(reader));
        assertFalse(lock.isStaticAreaLocked());
        lock.lockStaticArea();
        assertTrue(lock.isStaticAreaLocked());
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF }, lock.readStaticLockBytes());
        assertFails(STExceptionCode.NFC_TYPE2_STATIC_LOCK_LOCKED, () -> lock.lockStaticArea());

        Type2TagReader other = new Type2TagReader(UID, true);
        newTag(other);
        Type2Command cmd = new Type2Command(other);
        // Address 10 is bytes 2 and 3 of block 2, the static lock bytes; 0x0F in the first one
        // leaves a pattern that lockStaticArea rejects.
        cmd.writeBytes(10, new byte[] { 0x0F, 0x00 });
        StaticLockType2 mixed = new StaticLockType2(cmd);
        assertFails(STExceptionCode.NFC_TYPE2_STATIC_LOCK_INVALID_VALUES, () -> mixed.lockStaticArea());

        // Through a tag's own command, whose OTP blocks are known: block 2 keeps its first bytes
        Type2TagReader third = new Type2TagReader(UID, true);
        STType2Tag tag = newTag(third);
        byte[] block2 = tag.readBlocks(2, 1);
        new StaticLockType2(tag.getType2Command()).lockStaticArea();
        // Only the last two bytes of block 2 change, so the lock write keeps the bytes already in
        // front of the lock bytes.
        assertArrayEquals(new byte[] { block2[0], block2[1], (byte) 0xFF, (byte) 0xFF }, tag.readBlocks(2, 1));
    }

    @Test
    public void dynamicLockBitsOfTheLockControlTlv() throws Exception {
        STType2Tag tag = newTag(new Type2TagReader(UID, true));
        // Entry 0 of the parsed list is the Lock Control TLV at address 16, which describes the
        // lock bytes.
        DynamicLockType2Configuration config = new DynamicLockType2Configuration(tag.parseMemoryForTlv().get(0));
        assertEquals(392, config.getDlaFirstByteAddress());
        assertEquals(42, config.getDlaNbrLockBits());
        assertEquals(8, config.getDlaNbrBytesLockedPerBit());
        // 42 lock bits need 6 bytes, since 42 / 8 rounds up to 6.
        assertEquals(6, config.getDlaNbrBytes());

        DynamicLockType2 lock = new DynamicLockType2(config, tag.readBytes(392, 6));
        lock.setDynamicLockBit(0x4B);
        // The buffer returned by the second call still carries the bit from the first call.
        // Counting 8 bytes per bit from address 64, 0x4B (75) is bit 1, giving byte 0 = 0x02, and
        // 391 is bit 40, giving byte 5 = 0x01.
        byte[] buffer = lock.setDynamicLockBit(391);
        assertArrayEquals(new byte[] { 0x02, 0, 0, 0, 0, 0x01 }, buffer);
        assertTrue(lock.isMemoryAddressLocked(79));
        // Bit 1 covers addresses 72 to 79, so 80 falls under the clear bit 2.
        assertFalse(lock.isMemoryAddressLocked(80));
        // (400 - 64) / 8 = 42, one past the last of the 42 bits, so the address is refused.
        assertFails(STExceptionCode.BAD_PARAMETER, () -> lock.getLockBitNumberForMemoryAddress(400));

        // The lock bytes are in an OTP block
        assertFails(STExceptionCode.NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED, () -> tag.writeBytes(392, buffer));
        // The extra true argument lets the write reach the OTP block that the plain call above
        // refused.
        tag.writeBytes(392, buffer, true);
        assertArrayEquals(buffer, tag.readBytes(392, 6));
    }
}
