/*
 * Checks NDEF handover records and messages at the byte level. Each record type is serialized,
 * parsed back from a stream and serialized again to the same bytes. Other tests cover the header
 * layout, 1- and 4-byte payload lengths, the MB and ME flags across a message, the empty message
 * and its Type 5 TLV, and failure on truncated data.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.STException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HandoverRecordTest {

    private static ByteArrayInputStream stream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * Two alternative carriers: the first has one auxiliary data reference, the second none and
     * carrier data reference "1".
     */
    private static List<AlternativeCarrierRecord> alternativeCarriers() {
        List<byte[]> auxiliaryDataReferences = new ArrayList<byte[]>();
        auxiliaryDataReferences.add("aux".getBytes());
        List<AlternativeCarrierRecord> list = new ArrayList<AlternativeCarrierRecord>();
        list.add(new AlternativeCarrierRecord((byte) 1, "0".getBytes(), auxiliaryDataReferences));
        list.add(new AlternativeCarrierRecord((byte) 2, "1".getBytes(), new ArrayList<byte[]>()));
        return list;
    }

    @Test
    public void handoverRecordsSurviveSerializeAndParse() throws Exception {
        HandoverCarrierRecord hc = new HandoverCarrierRecord((byte) 0x02, "application/vnd.bluetooth.ep.oob".getBytes(), new byte[] { 1, 2, 3 });
        byte[] hcBytes = hc.serialize();
        HandoverCarrierRecord hcParsed = new HandoverCarrierRecord(stream(hcBytes));
        assertEquals(0x02, hcParsed.getCarrierTypeFormat());
        assertArrayEquals("application/vnd.bluetooth.ep.oob".getBytes(), hcParsed.getCarrierType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, hcParsed.getCarrierData());
        // Re-serializing the parsed record must give identical bytes, so no field is lost or
        // reordered.
        assertArrayEquals(hcBytes, hcParsed.serialize());

        List<NDEFRecord> requestRecords = new ArrayList<NDEFRecord>();
        requestRecords.add(new CollisionResolutionRecord(0x1234));
        requestRecords.addAll(alternativeCarriers());
        HandoverRequestRecord hr = new HandoverRequestRecord((byte) 1, (byte) 3, requestRecords);
        byte[] hrBytes = hr.serialize();
        HandoverRequestRecord hrParsed = new HandoverRequestRecord(stream(hrBytes));
        assertEquals(1, hrParsed.getVersionMajorNumber());
        assertEquals(3, hrParsed.getVersionMinorNumber());
        // The collision resolution record plus the two alternative carriers make 3 nested records,
        // kept in the order given.
        assertEquals(3, hrParsed.getRecords().size());
        assertTrue(hrParsed.getRecords().get(0) instanceof CollisionResolutionRecord);
        assertTrue(hrParsed.getRecords().get(2) instanceof AlternativeCarrierRecord);
        assertArrayEquals(hrBytes, hrParsed.serialize());

        HandoverInitiateRecord hi = new HandoverInitiateRecord((byte) 9, (byte) 5, alternativeCarriers());
        byte[] hiBytes = hi.serialize();
        HandoverInitiateRecord hiParsed = new HandoverInitiateRecord(stream(hiBytes));
        assertEquals(9, hiParsed.getVersionMajorNumber()); // version byte 0x95
        assertEquals(5, hiParsed.getVersionMinorNumber());
        assertEquals(2, hiParsed.getAlternativeCarrierRecords().size());
        assertArrayEquals(hiBytes, hiParsed.serialize());

        HandoverMediationRecord hm = new HandoverMediationRecord((byte) 1, (byte) 2, alternativeCarriers());
        byte[] hmBytes = hm.serialize();
        HandoverMediationRecord hmParsed = new HandoverMediationRecord(stream(hmBytes));
        assertEquals(1, hmParsed.getVersionMajorNumber());
        assertEquals(2, hmParsed.getAlternativeCarrierRecords().size());
        assertArrayEquals(hmBytes, hmParsed.serialize());
        // The second carrier's reference "1" appears in the text form.
        assertTrue(hmParsed.toString().contains("Carrier Data Reference : 1"));

        EmptyRecord empty = new EmptyRecord();
        byte[] emptyBytes = empty.serialize();
        // 0x10 is the short-record flag with TNF 0, and the type and payload lengths are both 0.
        assertArrayEquals(new byte[] { 0x10, 0x00, 0x00 }, emptyBytes);
        EmptyRecord emptyParsed = new EmptyRecord(stream(emptyBytes));
        // A record with no payload parses to a null payload, not an empty array.
        assertNull(emptyParsed.getPayload());
        assertArrayEquals(emptyBytes, emptyParsed.serialize());
    }

    @Test
    public void headerBytesFollowTheRecordLayout() throws Exception {
        HandoverCarrierRecord hc = new HandoverCarrierRecord((byte) 0x02, "t".getBytes(), new byte[] { 9 });
        // SR, TNF 1, type length 2, payload length 4, "Hc", format 02, type length 01, 't', data 09
        assertArrayEquals(new byte[] { 0x11, 0x02, 0x04, 'H', 'c', 0x02, 0x01, 't', 0x09 }, hc.serialize());
    }

    @Test
    public void longPayloadUsesFourByteLength() throws Exception {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        HandoverCarrierRecord hc = new HandoverCarrierRecord((byte) 0x02, "t".getBytes(), data);
        byte[] bytes = hc.serialize();
        // A 303-byte payload does not fit one length byte, so the short-record flag 0x10 is clear.
        assertEquals(0, bytes[0] & 0x10);
        // payload length: 2 + 1 + 300 = 303 on 4 bytes, MSB first
        assertArrayEquals(new byte[] { 0x00, 0x00, 0x01, 0x2F }, Arrays.copyOfRange(bytes, 2, 6));
        HandoverCarrierRecord parsed = new HandoverCarrierRecord(stream(bytes));
        // Parsing reads the 4-byte length and recovers all 300 data bytes.
        assertArrayEquals(data, parsed.getCarrierData());
    }

    @Test
    public void messageSetsMbOnFirstAndMeOnLastRecord() throws Exception {
        NDEFMsg msg = new NDEFMsg();
        msg.addRecord(new HandoverCarrierRecord((byte) 0x02, "a".getBytes(), new byte[] { 1 }));
        msg.addRecord(new HandoverCarrierRecord((byte) 0x02, "b".getBytes(), new byte[] { 2 }));
        msg.addRecord(new EmptyRecord());
        // Each carrier record is 9 bytes (3 header bytes, "Hc" and a 4-byte payload), so records
        // start at bytes 0, 9 and 18.
        byte[] bytes = msg.serialize();
        // The int keeps the byte's sign extension, which the 0xC0 masks below discard.
        int first = bytes[0];
        int second = bytes[9];
        int third = bytes[18];
        // 0x80 is MB and 0x40 is ME: only the first record has MB, only the last has ME, and the
        // middle one has neither.
        assertEquals(0x80, first & 0xC0);
        assertEquals(0x00, second & 0xC0);
        assertEquals(0x40, third & 0xC0);

        NDEFMsg parsed = new NDEFMsg(bytes);
        assertEquals(3, parsed.getNbrOfRecords());
        assertArrayEquals(bytes, parsed.serialize());
    }

    @Test
    public void emptyMessageHasNoRecordsAndAnEmptyTlv() throws Exception {
        NDEFMsg msg = new NDEFMsg(new byte[0]);
        assertEquals(0, msg.getNbrOfRecords());
        assertEquals(0, msg.serialize().length);
        // Even with no records the Type 5 form is a TLV: tag 0x03, length 0, terminator 0xFE.
        assertArrayEquals(new byte[] { 0x03, 0x00, (byte) 0xFE }, msg.formatType5());
    }

    @Test
    public void truncatedRecordFailsToParse() throws Exception {
        byte[] bytes = new HandoverCarrierRecord((byte) 0x02, "t".getBytes(), new byte[] { 9 }).serialize();
        // Dropping the last 2 bytes leaves the header's payload length of 4 pointing past the end
        // of the data.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 2);
        try {
            new NDEFMsg(truncated);
            fail("A truncated record must not parse");
        } catch (STException e) {
            assertEquals(STException.STExceptionCode.INVALID_NDEF_DATA, e.getError());
        }
    }
}
