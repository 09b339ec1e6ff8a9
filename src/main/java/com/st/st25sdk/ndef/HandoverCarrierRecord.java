/*
 * Builds and decodes a handover carrier record: a well-known-type NDEF record whose payload is a
 * carrier type format byte, a carrier type length byte, the carrier type bytes, and then carrier
 * data filling the rest. One constructor assembles the fields directly. The other lets the
 * superclass read a record from a stream and then splits its payload with parse. getPayload writes
 * the fields back in the same order, so a decoded record re-encodes to the same payload bytes.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HandoverCarrierRecord extends NDEFRecord {

    // Record fields
    private byte    mCarrierTypeFormat;
    /**
     * Unsigned length of mCarrierType held in a signed byte; parse masks it with 0xFF, so a stored
     * -1 means 255.
     */
    private byte    mCarrierTypeLength;
    private byte[]  mCarrierType;
    private byte[]  mCarrierData;

    public HandoverCarrierRecord(byte carrierTypeFormat, byte[] carrierType, byte[] carrierData) {
        super();
        setTnf( (short) 1 );
        setType( RTD_HANDOVER_CARRIER);
        setIL(false);
        mCarrierTypeFormat = carrierTypeFormat;
        mCarrierTypeLength = (byte) carrierType.length;
        mCarrierType = carrierType;
        mCarrierData = carrierData; 
        setSR();
    }
    
    public HandoverCarrierRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        byte[] payload = super.getPayload();
        if (payload == null) {
            throw new Exception("Invalid ndef data");
        }
        // TNF and type are forced to the handover carrier values after the superclass has read the
        // header, whatever that header held.
        setTnf( (short) 1 );
        setType(RTD_HANDOVER_CARRIER);
        parse(ByteBuffer.wrap(payload));
        if( DBG_NDEF_RECORD ){
            dbgCheckNdefRecordContent( payload );
        }
    }

    private void parse(ByteBuffer payload) throws Exception {
        int payloadLength = payload.remaining();
                
        // Parse header fields
        mCarrierTypeFormat = payload.get();
        mCarrierTypeLength = payload.get();
        mCarrierType = new byte[mCarrierTypeLength & 0xFF];
        payload.get(mCarrierType);
        
        // Fill carrier data with remaining payload bytes        
        int carrierDataLength = payloadLength - 2 - (mCarrierTypeLength & 0xFF);
        mCarrierData = new byte[carrierDataLength];
        payload.get(mCarrierData);
    }

    @Override
    public byte[] getPayload() throws Exception {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(mCarrierTypeFormat);
            outputStream.write(mCarrierTypeLength);
            outputStream.write(mCarrierType);
            outputStream.write(mCarrierData);
            return outputStream.toByteArray();
            
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Error while parsing payload");
        }
    }

    public byte getCarrierTypeFormat() {
        return mCarrierTypeFormat;
    }

    public byte getCarrierTypeLength() {
        return mCarrierTypeLength;
    }

    public byte[] getCarrierType() {
        return mCarrierType;
    }

    /**
     * Keeps the length byte in step with the new type; carrier data is left untouched.
     */
    public void setCarrierType(byte[] carrierType) {
        mCarrierType = carrierType;
        mCarrierTypeLength = (byte) carrierType.length;
    }

    public byte[] getCarrierData() {
        return mCarrierData;
    }
    
    public String toString() {
        String recordHeader = super.toString();
        String txt = "Handover Carrier Record:\n";
        txt += recordHeader;        
        // %02x on a byte prints the unsigned value, so -1 appears as FF.
        txt += "- Carrier Type Format : 0x" + String.format("%02x", mCarrierTypeFormat).toUpperCase() + "\n";
        txt += "- Carrier Type Length : " + String.format("%d", mCarrierTypeLength) + "\n";
        txt += "- Carrier Type : " + Helper.convertHexByteArrayToString(mCarrierType).toUpperCase() + "\n";
        txt += "- Carrier Data : " + Helper.convertHexByteArrayToString(mCarrierData).toUpperCase() + "\n";
        return txt;
    }
        
}
