/*
 * Writes and reads an NDEF TLV on a stubbed Type 2 tag, with a list of {start, length} byte areas
 * that the TLV must jump over. The TLV starts at byte 21, just past the area 16..20, and runs
 * through 30..35, which hold reserved bytes that must survive every write.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.ndef.HandoverCarrierRecord;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.stubs.Type2TagReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NdefType2CommandTest {

    @Test
    public void ndefTlvRunsPastTheAreasToSkip() throws Exception {
        byte[] uid = { 0x02, 0x5C, 0x11, 0x22, 0x33, 0x44, 0x55 };
        Type2TagReader reader = new Type2TagReader(uid, true);
        new Iso14443aCommand(reader).iso14443aSelectTag(uid);
        NdefType2Command cmd = new NdefType2Command(reader);
        byte[] reserved = { 1, 2, 3, 4, 5, 6 };
        cmd.writeBytes(30, reserved);
        List<int[]> areasToSkip = Arrays.asList(new int[] { 16, 5 }, new int[] { 30, 6 });

        assertNull(cmd.readNdefMessage(16, null));
        assertEquals(0, cmd.readNdefMessage(21, areasToSkip).getNbrOfRecords());

        NDEFMsg msg = new NDEFMsg(new HandoverCarrierRecord((byte) 0x02, "application/vnd.bluetooth.ep.oob".getBytes(), new byte[] { 1, 2, 3 }));
        cmd.writeNdefMessage(21, msg, areasToSkip);
        assertArrayEquals(reserved, cmd.readBytes(30, 6));
        assertArrayEquals(msg.serialize(), cmd.readNdefMessage(21, areasToSkip).serialize());

        byte[] tlvs = msg.formatType5();
        // TLV bytes 0..8 fill tag bytes 21..29, so after the skipped 30..35, TLV byte 9 sits at
        // tag byte 36.
        assertArrayEquals(Arrays.copyOfRange(tlvs, 9, 16), cmd.readBytes(36, 7));
        // Offsets in the TLV area count only bytes outside the areas to skip.
        assertArrayEquals(Arrays.copyOfRange(tlvs, 5, 12), cmd.readBytesFromTlvsArea(5, 7, areasToSkip));
        cmd.writeBytesInTlvsArea(7, new byte[] { 9, 9, 9, 9 }, areasToSkip);
        // TLV offsets 7..10 map to tag bytes 28, 29, 36 and 37, around the untouched reserved
        // bytes.
        assertArrayEquals(new byte[] { 9, 9, 1, 2, 3, 4, 5, 6, 9, 9 }, cmd.readBytes(28, 10));
    }
}
