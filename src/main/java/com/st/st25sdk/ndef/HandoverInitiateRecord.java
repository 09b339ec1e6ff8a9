/*
 * Builds and decodes a handover initiate record, whose payload is one version byte (major in the
 * high nibble, minor in the low) followed by a sequence of alternative carrier records. The stream
 * constructor lets the superclass read the record, then parse splits the payload, constructing one
 * AlternativeCarrierRecord per embedded record until the bytes run out. getPayload reverses this,
 * packing the version and appending each carrier's serialize output in list order.
 */
package com.st.st25sdk.ndef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HandoverInitiateRecord extends NDEFRecord {

    // Record fields
    private byte    mVersionMajorNumber;
    private byte    mVersionMinorNumber;
    /**
     * The builder constructor replaces this empty list with the caller's list object, and the
     * getter returns that same object, so later edits change what getPayload emits.
     */
    private List<AlternativeCarrierRecord> mAlternativeCarrierRecords = new ArrayList<AlternativeCarrierRecord>();

    public HandoverInitiateRecord(byte versionMajorNumber, byte versionMinorNumber, List<AlternativeCarrierRecord> alternativeCarrierRecords) {
        super();
        setTnf( (short) 1 );
        setType( RTD_HANDOVER_INITIATE );
        setIL(false);
        mVersionMajorNumber = versionMajorNumber;
        mVersionMinorNumber = versionMinorNumber;
        mAlternativeCarrierRecords = alternativeCarrierRecords;
        setSR();
    }
    public HandoverInitiateRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        byte[] payload = super.getPayload();
        if( payload == null ){
            throw new Exception("Invalid ndef data");
        }
        setTnf( (short) 1 );
        setType( RTD_HANDOVER_INITIATE );
        parse(ByteBuffer.wrap(payload));
        if( DBG_NDEF_RECORD ){
            dbgCheckNdefRecordContent( payload );
        }
    }


    private void parse(ByteBuffer payload) throws Exception {
        // Parse header fields
        byte tnepVersion = payload.get();
        // Splits the version byte: 0x12 gives major 1 and minor 2.
        mVersionMajorNumber = (byte) (((tnepVersion & 0xF0) >> 4) & 0xFF);
        mVersionMinorNumber = (byte) (tnepVersion & 0xF);

        
        // Remaining payload bytes are Alternative Carrier Records
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload.array(), payload.position(), payload.limit());
        // The stream starts after the version byte and runs to the end of the array; each
        // AlternativeCarrierRecord constructor reads its record from it, and the loop stops when
        // no bytes remain.
        while(byteArrayInputStream.available() > 0) {
                AlternativeCarrierRecord alternativeCarrierRecord = new AlternativeCarrierRecord(byteArrayInputStream);
                mAlternativeCarrierRecords.add( alternativeCarrierRecord );
        }


    }

    @Override
    public byte[] getPayload() throws Exception {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // Only the low nibble of each number is kept: major 1, minor 2 packs to 0x12, the byte
        // parse splits back into the same pair.
        byte version = (byte) (((mVersionMajorNumber & 0xF) << 4) | (mVersionMinorNumber & 0xF));
        outputStream.write(version);

        for (AlternativeCarrierRecord alternativeCarrierRecord: mAlternativeCarrierRecords) {
            outputStream.write(alternativeCarrierRecord.serialize());
        }
        
        return outputStream.toByteArray();

    }

    public byte getVersionMajorNumber() {
        return mVersionMajorNumber;
    }

    public byte getVersionMinorNumber() {
        return mVersionMinorNumber;
    }

    public List<AlternativeCarrierRecord> getAlternativeCarrierRecords() {
        return mAlternativeCarrierRecords;
    }

    public String toString() {
        String recordHeader = super.toString();
        String txt = "Handover Initiate Record:\n";
        txt += recordHeader;        
        txt += "- Version : " + mVersionMajorNumber + "." + mVersionMinorNumber + "\n";
        for (AlternativeCarrierRecord alternativeCarrierRecord: mAlternativeCarrierRecords) {
            txt += alternativeCarrierRecord.toString();
        }
        return txt;
    }

}
