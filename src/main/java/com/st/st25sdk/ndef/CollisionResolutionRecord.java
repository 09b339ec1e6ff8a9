/*
 * Holds a 16-bit random number as the 2-byte payload of a "cr" record, kept in range on
 * construction and read MSB first when parsed.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.Helper;

import java.io.ByteArrayInputStream;

/**
 * Collision Resolution record ("cr") of a handover request: a 16-bit random number.
 */
public class CollisionResolutionRecord extends NDEFRecord {

    private int mRandomNumber;

    public CollisionResolutionRecord(int randomNumber) {
        super();
        setTnf((short) 1);
        setType(RTD_COLLISION_RESOLUTION);
        setIL(false);
        // Only the low 16 bits are kept, so 0x12345 becomes 0x2345.
        mRandomNumber = randomNumber & 0xFFFF;
        setSR();
    }

    public CollisionResolutionRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        byte[] payload = super.getPayload();
        // Any payload other than exactly 2 bytes is rejected, so a longer one is never silently
        // cut.
        if (payload.length != 2) {
            throw new Exception("Invalid ndef data");
        }
        // Bytes 0x12 0x34 give 0x1234, that is 4660.
        mRandomNumber = (Helper.convertByteToUnsignedInt(payload[0]) << 8) | Helper.convertByteToUnsignedInt(payload[1]);
        if (DBG_NDEF_RECORD) {
            dbgCheckNdefRecordContent(payload);
        }
    }

    @Override
    public byte[] getPayload() {
        return Helper.convertIntTo2BytesHexaFormat(mRandomNumber);
    }

    public String toString() {
        String txt = "Collision Resolution Record:\n";
        txt += super.toString();
        txt += "- Random Number : " + mRandomNumber + "\n";
        return txt;
    }
}
