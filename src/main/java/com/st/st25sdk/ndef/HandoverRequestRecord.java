/*
 * Builds and decodes a handover request record: a version byte (major in the high nibble, minor in
 * the low nibble) followed by embedded NDEF records held in one list. On reading, parse requires
 * the first embedded record to be a collision resolution record and the second an alternative
 * carrier, then takes further alternative carriers until the payload ends. getPayload writes the
 * version byte and then serializes whatever records the list holds, in list order, without
 * checking their kinds or order.
 */
package com.st.st25sdk.ndef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HandoverRequestRecord extends NDEFRecord {

    // Record fields
    private byte    mVersionMajorNumber;
    private byte    mVersionMinorNumber;

    /**
     * Mixes record kinds; the builder constructor stores the caller's list as given, so putting
     * the collision resolution record first, as parse expects, is up to the caller.
     */
    private List<NDEFRecord> mRecords = new ArrayList<NDEFRecord>();

    
    public HandoverRequestRecord(byte versionMajorNumber, byte versionMinorNumber, List<NDEFRecord> records) {
        setTnf( (short) 1 );
        setType( RTD_HANDOVER_REQUEST);
        setIL(false);
        mVersionMajorNumber = versionMajorNumber;
        mVersionMinorNumber = versionMinorNumber;
        mRecords = records;
        setSR();        
    }

    public HandoverRequestRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        byte[] payload = super.getPayload();
        if( payload == null ){
            throw new Exception("Invalid ndef data");
        }
        setTnf( (short) 1 );
        setType( RTD_HANDOVER_REQUEST );
        parse(ByteBuffer.wrap(payload));
        if( DBG_NDEF_RECORD ){
            dbgCheckNdefRecordContent( payload );
        }
    }


    private void parse(ByteBuffer payload) throws Exception {

            // Parse header fields
            byte tnepVersion = payload.get();
            mVersionMajorNumber = (byte) (((tnepVersion & 0xF0) >> 4) & 0xFF);
            mVersionMinorNumber = (byte) (tnepVersion & 0xF);

            // The stream covers the bytes from just past the version byte to the end of the array,
            // and the records below are read from it one after another.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload.array(), payload.position(), payload.limit());

            // Collision Resolution Record MUST be present at the beginning of the NDEF message
            CollisionResolutionRecord collisionResolutionRecord = new CollisionResolutionRecord(byteArrayInputStream);
            mRecords.add( collisionResolutionRecord );
            
            // At least 1 Alternative Carrier Record SHALL be present
            AlternativeCarrierRecord alternativeCarrierRecord = new AlternativeCarrierRecord(byteArrayInputStream);
            // Parsing always yields at least two records, because this second one is read before
            // the loop checks for more.
            mRecords.add( alternativeCarrierRecord );

            // Remaining payload bytes are further Alternative Carrier Records
            while(byteArrayInputStream.available() > 0) {
                    alternativeCarrierRecord = new AlternativeCarrierRecord(byteArrayInputStream);
                    mRecords.add( alternativeCarrierRecord );
            }
    }

    @Override
    public byte[] getPayload() throws Exception {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // Packs major and minor into one byte, keeping the low nibble of each: 1.2 becomes 0x12.
        byte version = (byte) (((mVersionMajorNumber & 0xF) << 4) | (mVersionMinorNumber & 0xF));
        outputStream.write(version);

        for (NDEFRecord record: mRecords) {
            outputStream.write( record.serialize() );
        }
        
        return outputStream.toByteArray();
        
    }


    public byte getVersionMajorNumber() {
        return mVersionMajorNumber;
    }

    public byte getVersionMinorNumber() {
        return mVersionMinorNumber;
    }

    public List<NDEFRecord> getRecords() {
        return mRecords;
    }
    
    public String toString() {
        String recordHeader = super.toString();
        String txt = "Handover Request Record:\n";
        txt += recordHeader;        
        txt += "- Version : " + mVersionMajorNumber + "." + mVersionMinorNumber + "\n";
        for (NDEFRecord ndefRecord: mRecords) {
            txt += ndefRecord.toString();
        }
        
        return txt;
    }
}
