/*
 * Exercises STType2Tag on a Type2TagReader whose memory is either preformatted (flag true) or
 * blank (flag false). The tests cover NDEF messages stored as TLVs, creation of a CC file on a
 * blank tag, byte writes at arbitrary addresses, caching, and writes or frames that the tag
 * refuses. Several tag objects are often opened on one reader, so they share the tag memory but
 * not their caches. The UID, newTag and assertFails are package-visible because the other Type 2
 * tests import them.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Iso14443aCommand;
import com.st.st25sdk.ndef.EmptyRecord;
import com.st.st25sdk.ndef.HandoverCarrierRecord;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.stubs.Type2TagReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class Type2TagTest {

    static final byte[] UID = { 0x02, 0x5C, 0x11, 0x22, 0x33, 0x44, 0x55 };

    /** Selects the tag in the reader's field, as the application does, and opens it */
    static STType2Tag newTag(Type2TagReader reader) throws STException {
        // Each call selects the UID again, so a second tag object on the same reader sees the
        // memory that the first one wrote.
        new Iso14443aCommand(reader).iso14443aSelectTag(UID);
        return new STType2Tag(reader, UID);
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas that call tag methods can be
     * passed directly.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * If the action succeeds, fail raises an AssertionError, which is not an STException and so
     * escapes the catch. Exceptions of any other type also propagate unchanged.
     */
    static void assertFails(STExceptionCode code, Action action) throws Exception {
        try {
            action.run();
            fail("expected " + code);
        } catch (STException e) {
            assertEquals(code, e.getError());
        }
    }

    /**
     * Builds two handover carrier records, the second carrying dataSize bytes of 0x5A. With
     * dataSize 250 the serialized message is longer than 254 bytes, which forces the three-byte
     * TLV length form checked below.
     */
    static NDEFMsg twoRecords(int dataSize) {
        NDEFMsg msg = new NDEFMsg(new HandoverCarrierRecord((byte) 0x02, "application/vnd.bluetooth.ep.oob".getBytes(), new byte[] { 1, 2, 3 }));
        byte[] data = new byte[dataSize];
        Arrays.fill(data, (byte) 0x5A);
        msg.addRecord(new HandoverCarrierRecord((byte) 0x02, "application/vnd.wfa.wsc".getBytes(), data));
        return msg;
    }

    @Test
    public void ndefMessageIsWrittenInTheTlvsAreaAndReadBack() throws Exception {
        Type2TagReader reader = new Type2TagReader(UID, true);
        STType2Tag tag = newTag(reader);
        // The CC byte 0x30 gives 48 × 8 = 384 bytes of T2T area.
        assertEquals(384, tag.getT2TAreaSizeInBytes());
        assertEquals(376, tag.getTlvsAreaSizeInBytes());
        // Block 98 holds the dynamic lock bytes at 392 (392 / 4 = 98), while blocks 2 and 3 hold
        // the static lock bytes and the CC.
        assertEquals(Arrays.asList(2, 3, 98), tag.getOtpBlocksList());
        assertEquals(0, tag.readNdefMessage().getNbrOfRecords());

        NDEFMsg msg = twoRecords(250);
        byte[] records = msg.serialize();
        tag.writeNdefMessage(msg);

        // Lock Control TLV (16-20), NDEF Message TLV with a 3-byte length, Terminator TLV
        assertArrayEquals(new byte[] { 0x03, (byte) 0xFF, (byte) (records.length >> 8), (byte) records.length }, tag.readBytes(21, 4));
        // The NDEF TLV starts at 21 with a four-byte header, so its value ends just before 25 +
        // records.length, where the terminator 0xFE sits.
        assertEquals((byte) 0xFE, tag.readBytes(25 + records.length, 1)[0]);
        List<ControlTlv> tlvs = tag.parseMemoryForTlv();
        assertEquals(3, tlvs.size());
        assertEquals(1, tlvs.get(0).getType());
        assertEquals(3, tlvs.get(1).getType());
        assertEquals((byte) 0xFE, tlvs.get(2).getType());

        // A second object has an empty cache, so this read goes through the tag memory that the
        // first object wrote.
        STType2Tag other = newTag(reader);
        NDEFMsg readBack = other.readNdefMessage();
        assertEquals(2, readBack.getNbrOfRecords());
        assertArrayEquals(records, readBack.serialize());
        // A change to the message read leaves the cached one as it was
        readBack.addRecord(new EmptyRecord());
        assertArrayEquals(records, other.readNdefMessage().serialize());
    }

    @Test
    public void ccFileIsWrittenOnABlankTagAndReadBack() throws Exception {
        Type2TagReader reader = new Type2TagReader(UID, false);
        STType2Tag blank = newTag(reader);
        // A blank tag has no valid CC, so the area size is 0 and reading the CC fails.
        assertEquals(0, blank.getT2TAreaSizeInBytes());
        assertFails(STExceptionCode.INVALID_CCFILE, () -> blank.readCCFile());

        blank.initEmptyCCFile();
        blank.writeCCFile();
        // The new CC is ORed with the current one
        blank.writeCCFile(new byte[] { (byte) 0xE1, 0x00, 0x30, 0x00 });

        STType2Tag tag = newTag(reader);
        // The 0x10 in byte 1 was not in the array passed last, so it comes from the CC written by
        // initEmptyCCFile and writeCCFile.
        assertArrayEquals(new byte[] { (byte) 0xE1, 0x10, 0x30, 0x00 }, tag.readCCFile());
        assertEquals((byte) 0xE1, tag.getCCMagicNumber());
        assertEquals(0x10, tag.getCCMappingVersion());
        assertEquals(4, tag.getCCFileLength());
        assertEquals(384, tag.getCCMemorySize());
        // 400 is the 384 bytes given by the CC plus the 16 bytes of blocks 0 to 3.
        assertEquals(400, tag.getMemSizeInBytes());
        assertEquals(0, tag.getCCReadAccess());
        assertEquals(0, tag.getCCWriteAccess());
        // Without a Lock Control TLV, the last OTP block is 100, which is 400 / 4, the first block
        // after the memory.
        assertEquals(Arrays.asList(2, 3, 100), tag.getOtpBlocksList());

        // A new tag object caches the CC it writes, length included
        STType2Tag fresh = newTag(new Type2TagReader(UID, false));
        fresh.writeCCFile(new byte[] { (byte) 0xE1, 0x10, 0x30, 0x00 });
        // The length is known without a prior read, so writeCCFile fills the cache of this new
        // object as well.
        assertEquals(4, fresh.getCCFileLength());
    }

    @Test
    public void bytesAreWrittenAtAnyAddress() throws Exception {
        STType2Tag tag = newTag(new Type2TagReader(UID, true));
        tag.writeBytes(40, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        tag.writeBytes(45, new byte[] { 9, 9 });
        // The write at 45 touches only bytes 1 and 2 of block 11, so bytes 44 and 47 of that block
        // keep their earlier values.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 9, 9, 8 }, tag.readBytes(40, 8));
        // Reading from 43 spans the last byte of block 10 and the first two bytes of block 11.
        assertArrayEquals(new byte[] { 4, 5, 9 }, tag.readBytes(43, 3));

        // The TLVs area starts after the Lock Control TLV (16-20)
        tag.writeBytesInT2TArea(10, new byte[] { 7, 7, 7 });
        // The TLVs area starts at 21, so offset 10 lands on addresses 31 to 33.
        assertArrayEquals(new byte[] { 0, 7, 7, 7, 0 }, tag.readBytes(30, 5));
        assertArrayEquals(new byte[] { 7, 7, 7 }, tag.readBytesFromT2TArea(10, 3));
    }

    @Test
    public void cacheServesTheTagContentUntilInvalidated() throws Exception {
        Type2TagReader reader = new Type2TagReader(UID, true);
        STType2Tag tag = newTag(reader);
        tag.writeNdefMessage(twoRecords(5));
        // The other object overwrites the message with an empty one and ORs 0x0F into CC byte 3,
        // while tag keeps its cached copies.
        STType2Tag other = newTag(reader);
        other.writeNdefMessage(new NDEFMsg());
        other.writeCCFile(new byte[] { (byte) 0xE1, 0x10, 0x30, 0x0F });

        assertEquals(2, tag.readNdefMessage().getNbrOfRecords());
        assertEquals(0, tag.getCCWriteAccess());
        // Until this call, tag answers from its cache: two records and write access 0.
        tag.invalidateCache();
        assertEquals(0, tag.readNdefMessage().getNbrOfRecords());
        assertEquals(0x0F, tag.getCCWriteAccess());

        // The cache keeps what was written, not the caller's record changed afterwards
        HandoverCarrierRecord carrier = new HandoverCarrierRecord((byte) 0x02, "t".getBytes(), new byte[] { 1 });
        NDEFMsg msg = new NDEFMsg(carrier);
        byte[] written = msg.serialize();
        tag.writeNdefMessage(msg);
        carrier.setCarrierType("u".getBytes());
        // The cache holds the content as it was at the write, so changing carrier's type
        // afterwards does not alter what is read back.
        assertArrayEquals(written, tag.readNdefMessage().serialize());
    }

    @Test
    public void refusedWritesAndBadFrames() throws Exception {
        STType2Tag tag = newTag(new Type2TagReader(UID, true));
        // Blocks 96 to 98 include OTP block 98, so the whole write is refused.
        assertFails(STExceptionCode.NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED, () -> tag.writeBlocks(96, new byte[12]));
        assertFails(STExceptionCode.NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED, () -> tag.write((byte) 3, new byte[] { 0, 0, 0, 1 }));
        // Block 3 keeps its CC, so the refused write changed nothing.
        assertArrayEquals(new byte[] { (byte) 0xE1, 0x10, 0x30, 0x00 }, tag.readBlocks(3, 1));
        // With the override, the three blocks including OTP block 98 are written and read back as
        // given.
        tag.writeBlocks(96, new byte[] { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 }, true);
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 }, tag.readBlocks(96, 3));

        assertFails(STExceptionCode.INVALID_DATA_PARAM, () -> tag.writeNdefMessage(null));
        tag.sectorSelect((byte) 0);
        // The tag accepts sector 0 and answers the request for sector 1 with a failure.
        assertFails(STExceptionCode.CMD_FAILED, () -> tag.sectorSelect((byte) 1));
        assertFails(STExceptionCode.CMD_FAILED, () -> tag.read((byte) 100));
    }
}
