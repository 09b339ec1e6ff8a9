/*
 * Reads and writes one NDEF record. The stream constructor fills the flags, type, ID and raw
 * payload, and serialize writes them back. It takes the payload from getPayload, so subclasses
 * that build their payload from fields are serialized from those fields. NDEFMsg sets MB and ME
 * before calling serialize. SR is recomputed from the payload length at serialization, so a flag
 * set earlier is only provisional.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * NDEF record: a header byte (MB, ME, CF, SR, IL flags and the TNF), the type, ID and payload
 * lengths, then the type, the ID and the payload.
 */
public class NDEFRecord {

    /**
     * Type fields of the handover-related records; AlternativeCarrierRecord and
     * CollisionResolutionRecord set theirs from these constants.
     */
    public static final byte[] RTD_HANDOVER_REQUEST = { 'H', 'r' };
    public static final byte[] RTD_HANDOVER_CARRIER = { 'H', 'c' };
    public static final byte[] RTD_HANDOVER_INITIATE = { 'H', 'i' };
    public static final byte[] RTD_HANDOVER_MEDIATION = { 'H', 'm' };
    public static final byte[] RTD_ALTERNATIVE_CARRIER = { 'a', 'c' };
    public static final byte[] RTD_COLLISION_RESOLUTION = { 'c', 'r' };

    /** When true, a parsed record checks that its fields give back the payload it was read from */
    public static final boolean DBG_NDEF_RECORD = false;

    /**
     * Bits of the header byte; the low 3 bits hold the TNF.
     */
    private static final byte MB_FLAG = (byte) 0x80;
    private static final byte ME_FLAG = 0x40;
    private static final byte CF_FLAG = 0x20;
    private static final byte SR_FLAG = 0x10;
    private static final byte IL_FLAG = 0x08;
    private static final byte TNF_MASK = 0x07;

    private boolean mMB;
    private boolean mME;
    private boolean mCF;
    /**
     * True by default, so a record built without a payload starts as a short record.
     */
    private boolean mSR = true;
    private boolean mIL;
    private short mTnf;
    private byte[] mType = new byte[0];
    private byte[] mId = new byte[0];
    private byte[] mPayload = new byte[0];

    public NDEFRecord() {
    }

    /**
     * Reads one record off the stream.
     *
     * @throws STException INVALID_NDEF_DATA when the stream ends inside the record
     */
    public NDEFRecord(ByteArrayInputStream inputStream) throws STException {
        byte header = readByte(inputStream);
        mMB = (header & MB_FLAG) != 0;
        mME = (header & ME_FLAG) != 0;
        mCF = (header & CF_FLAG) != 0;
        mSR = (header & SR_FLAG) != 0;
        mIL = (header & IL_FLAG) != 0;
        mTnf = (short) (header & TNF_MASK);

        // The fields come in a fixed order: type length, payload length (1 byte with SR, else 4),
        // ID length only with IL, then type, ID and payload. Each read checks the bytes left.
        int typeLength = Helper.convertByteToUnsignedInt(readByte(inputStream));
        int payloadLength;
        if (mSR) {
            payloadLength = Helper.convertByteToUnsignedInt(readByte(inputStream));
        } else {
            payloadLength = Helper.convert4BytesHexaFormatToInt(readBytes(inputStream, 4));
        }
        int idLength = mIL ? Helper.convertByteToUnsignedInt(readByte(inputStream)) : 0;

        mType = readBytes(inputStream, typeLength);
        mId = readBytes(inputStream, idLength);
        // The payload is stored raw; subclasses parse their fields from it through
        // super.getPayload.
        mPayload = readBytes(inputStream, payloadLength);
    }

    private static byte readByte(ByteArrayInputStream inputStream) throws STException {
        return readBytes(inputStream, 1)[0];
    }

    /**
     * Throws INVALID_NDEF_DATA on a negative length or when fewer bytes remain than asked for.
     * After that check, the ByteArrayInputStream read fills the whole array.
     */
    private static byte[] readBytes(ByteArrayInputStream inputStream, int length) throws STException {
        if (length < 0 || inputStream.available() < length) {
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }
        byte[] data = new byte[length];
        inputStream.read(data, 0, length);
        return data;
    }

    public void setTnf(short tnf) {
        mTnf = tnf;
    }

    public void setType(byte[] type) {
        mType = type;
    }

    /**
     * @return the payload of the record; a record class that builds its payload from its fields
     * overrides it
     */
    public byte[] getPayload() throws Exception {
        return mPayload;
    }

    public void setMB(boolean mb) {
        mMB = mb;
    }

    public void setME(boolean me) {
        mME = me;
    }

    public void setIL(boolean il) {
        mIL = il;
    }

    /**
     * Sets the SR flag when the payload fits in a one-byte length.
     */
    public void setSR() {
        try {
            // A null payload counts as short, and a payload whose getPayload throws is marked
            // long.
            byte[] payload = getPayload();
            mSR = (payload == null) || (payload.length <= 0xFF);
        } catch (Exception e) {
            mSR = false;
        }
    }

    public byte[] serialize() throws STException {
        byte[] payload;
        try {
            payload = getPayload();
        } catch (Exception e) {
            throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
        }
        if (payload == null) {
            payload = new byte[0];
        }
        // Overrides any SR flag that was read or set, so a 300-byte payload always gets the 4-byte
        // length.
        mSR = (payload.length <= 0xFF);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, TNF 1, type "ac", a 4-byte payload, MB and ME set and no IL give header
        // 0xD1 (0x80|0x40|0x10|0x01), then 02, 04, the type bytes and the payload.
        int header = (mTnf & TNF_MASK);
        if (mMB) header |= MB_FLAG;
        if (mME) header |= ME_FLAG;
        if (mCF) header |= CF_FLAG;
        if (mSR) header |= SR_FLAG;
        if (mIL) header |= IL_FLAG;
        out.write(header);
        // write(int) keeps only the low 8 bits of the type and ID lengths.
        out.write(mType.length);
        if (mSR) {
            out.write(payload.length);
        } else {
            out.write(Helper.convertIntTo4BytesHexaFormat(payload.length), 0, 4);
        }
        if (mIL) {
            out.write(mId.length);
        }
        out.write(mType, 0, mType.length);
        // The ID bytes are written whether or not IL is set; only the ID length byte depends on
        // IL.
        out.write(mId, 0, mId.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * Debug check of a parsed record: the payload built from its fields must be the one it was
     * read from.
     */
    protected void dbgCheckNdefRecordContent(byte[] payload) {
        try {
            // For a plain NDEFRecord, getPayload returns the stored payload, so the check only
            // matters in subclasses that rebuild it.
            if (!Arrays.equals(payload, getPayload())) {
                STLog.e("NDEF record content differs from the payload it was parsed from");
            }
        } catch (Exception e) {
            STLog.e("NDEF record content cannot be rebuilt: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        String txt = "- MB: " + mMB + ", ME: " + mME + ", CF: " + mCF + ", SR: " + mSR + ", IL: " + mIL + "\n";
        txt += "- TNF: " + mTnf + "\n";
        txt += "- Type: " + new String(mType) + "\n";
        if (mId.length > 0) {
            txt += "- ID: " + Helper.convertByteArrayToHexString(mId) + "\n";
        }
        // Only a plain NDEFRecord prints its payload in hex; subclasses print their own fields.
        if (getClass() == NDEFRecord.class) {
            txt += "- Payload: " + Helper.convertByteArrayToHexString(mPayload) + "\n";
        }
        return txt;
    }
}
