/*
 * Tests M24SR and ST25TA Type 4 tag classes against a Type4TagReader that holds the NDEF files,
 * the CC file 0xE103 and the system file 0xE101. Each test first selects the UID on the reader. It
 * then writes through one tag object and checks the result both in the reader's raw files and
 * through a second object. Messages are raw one-record NDEF byte arrays whose payload counts up
 * from a chosen byte. The tests also cover the GPO byte of the system file and the message cache.
 */
package com.st.st25sdk.type4a;

import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443aCommand;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.stubs.Type4TagReader;
import com.st.st25sdk.type4a.m24srtahighdensity.M24SR16KTag;
import com.st.st25sdk.type4a.m24srtahighdensity.M24SR64KTag;
import com.st.st25sdk.type4a.st25ta.ST25TA02KBPTag;
import com.st.st25sdk.type4a.st25ta.ST25TA02KBTag;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class Type4TagTest {

    private static final byte[] UID = { 0x02, (byte) 0xC4, 0x00, 0x11, 0x22, 0x33, 0x44 };

    /** The stand-in tag, selected by ISO 14443-A and RATS as the application hands its reader in. */
    static Type4TagReader selectedTag(int ndefFileCount, int ndefFileSize) throws STException {
        // The reader holds ndefFileCount NDEF files of ndefFileSize bytes each; 2 and 1024 show up
        // later as two areas and a 2048-byte memory.
        Type4TagReader reader = new Type4TagReader(UID, ndefFileCount, ndefFileSize);
        new Iso14443aCommand(reader).iso14443aSelectTag(UID, (byte) 0x80);
        return reader;
    }

    /** A message of one text-type record whose payload holds 0, 1, 2, ... */
    private static NDEFMsg message(int payloadLength, int first) throws STException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Per the NDEF record format, 0xD1 sets MB, ME, SR and TNF 1 with a one-byte payload
        // length, and 0xC1 drops SR for a four-byte length.
        boolean shortRecord = payloadLength <= 0xFF;
        out.write(shortRecord ? 0xD1 : 0xC1);
        out.write(1);
        if (!shortRecord) {
            // For 400 bytes, the long length is 00 00 01 90: the three bytes written here carry
            // the high byte, and the following write adds the low byte, since write(int) keeps
            // only the low 8 bits.
            out.write(new byte[] { 0, 0, (byte) (payloadLength >> 8) }, 0, 3);
        }
        out.write(payloadLength);
        out.write('T');
        for (int i = 0; i < payloadLength; i++) {
            // Payload bytes are first, first + 1, …, each cut to its low 8 bits by write(int).
            out.write(first + i);
        }
        return new NDEFMsg(out.toByteArray());
    }

    private static byte[] ndefFileContent(Type4TagReader reader, int fileId) {
        byte[] file = reader.getFile(fileId);
        // An NDEF file starts with a two-byte big-endian length, so this returns that many bytes
        // after it; a length of 0 gives an empty array.
        return Arrays.copyOfRange(file, 2, 2 + (((file[0] & 0xFF) << 8) | (file[1] & 0xFF)));
    }

    @Test
    public void m24srWritesAndReadsItsNdefMessageFilesAndAreas() throws Exception {
        Type4TagReader reader = selectedTag(2, 1024);
        NDEFMsg msg = message(400, 0);
        new M24SR16KTag(reader, UID).writeNdefMessage(msg);
        assertArrayEquals(msg.serialize(), ndefFileContent(reader, 1));
        // The message goes only to file 1, and file 2 still has length 0.
        assertEquals(0, ndefFileContent(reader, 2).length);

        M24SR16KTag tag = new M24SR16KTag(reader, UID);
        assertArrayEquals(msg.serialize(), tag.readNdefMessage().serialize());
        assertArrayEquals(reader.getFile(0xE103), tag.readCCFile());
        assertEquals(23, tag.getCCFileLength());
        assertEquals(0x20, tag.getCCMappingVersion());
        assertEquals(1024, tag.getCCMemorySize());
        assertEquals(0, tag.getCCWriteAccess());
        assertArrayEquals(reader.getFile(0xE101), tag.readSysFile());
        assertEquals(0x12, tag.getSysFileLength());
        // 2048 is the two 1024-byte NDEF files added together.
        assertEquals(2048, tag.getMemSizeInBytes());

        MultiAreaInterface areas = tag;
        assertEquals(2, areas.getNumberOfAreas());
        assertEquals(1024, areas.getAreaSizeInBytes(2));
        assertEquals(128, areas.getAreaPasswordLength(2));
        // With two areas numbered from 1, area 3 is out of range and is refused.
        STException e = assertThrows(STException.class, () -> areas.getAreaSizeInBytes(3));
        assertEquals(STException.STExceptionCode.BAD_PARAMETER, e.getError());
    }

    @Test
    public void st25taWritesAndReadsItsNdefMessageAndFiles() throws Exception {
        Type4TagReader reader = selectedTag(1, 256);
        NDEFMsg msg = message(20, 0x41);
        new ST25TA02KBTag(reader, UID).writeNdefMessage(msg);
        assertArrayEquals(msg.serialize(), ndefFileContent(reader, 1));

        ST25TA02KBTag tag = new ST25TA02KBTag(reader, UID);
        assertArrayEquals(msg.serialize(), tag.readNdefMessage().serialize());
        assertArrayEquals(reader.getFile(0xE103), tag.readCCFile());
        assertEquals(15, tag.getCCFileLength());
        assertArrayEquals(reader.getFile(0xE101), tag.readSysFile());
        assertEquals(256, tag.getMemSizeInBytes());

        // getKeyIdNDA is a method reference throwing a checked exception, which ThrowingRunnable
        // allows.
        STException e = assertThrows(STException.class, tag::getKeyIdNDA);
        assertEquals(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION, e.getError());
    }

    @Test
    public void st25ta02kbpChangesItsGpoConfigurationInTheSystemFile() throws Exception {
        Type4TagReader reader = selectedTag(1, 256);
        // A clone is taken because getFile is later read again to see the tag's new content, and
        // this copy must keep the old content for comparison.
        byte[] sysFile = reader.getFile(0xE101).clone();
        STType4GpoInterface tag = new ST25TA02KBPTag(reader, UID);
        assertEquals(sysFile[2], tag.getGpoConfig());

        tag.setGpoConfig((byte) 0x25);
        sysFile[2] = 0x25;
        // Only byte 2 of the system file differs, so setGpoConfig rewrites just that byte.
        assertArrayEquals(sysFile, reader.getFile(0xE101));
        // A new object reads the value from the system file instead of from the one that wrote it.
        assertEquals(0x25, new ST25TA02KBPTag(reader, UID).getGpoConfig());
    }

    @Test
    public void cacheServesTheLastMessageUntilInvalidatedOrDeactivated() throws Exception {
        // The writer and the tag are separate objects on one reader, so the writer's writes do not
        // touch the tag's cache.
        Type4TagReader reader = selectedTag(2, 4096);
        M24SR64KTag writer = new M24SR64KTag(reader, UID);
        M24SR64KTag tag = new M24SR64KTag(reader, UID);
        assertFalse(tag.isCacheValid());
        writer.writeNdefMessage(message(10, 1));
        tag.readNdefMessage();
        // The first read fills the cache and marks it valid.
        assertTrue(tag.isCacheValid());

        NDEFMsg second = message(300, 2);
        writer.writeNdefMessage(second);
        // The tag still returns the 10-byte message from its cache, although the reader now holds
        // the 300-byte one.
        assertArrayEquals(message(10, 1).serialize(), tag.readNdefMessage().serialize());
        tag.invalidateCache();
        assertFalse(tag.isCacheValid());
        assertArrayEquals(second.serialize(), tag.readNdefMessage().serialize());

        tag.deactivateCache();
        NDEFMsg third = message(5, 3);
        writer.writeNdefMessage(third);
        // With the cache deactivated, each read reaches the tag and sees the writer's latest
        // message.
        assertArrayEquals(third.serialize(), tag.readNdefMessage().serialize());
    }
}
