package com.st.st25sdk.ndef;

import com.st.st25sdk.STException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * NDEF message: an ordered list of records.
 */
public class NDEFMsg {

    private static final byte NDEF_MESSAGE_TLV = 0x03;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;

    private List<NDEFRecord> mNDEFRecords = new ArrayList<NDEFRecord>();

    public NDEFMsg() {
    }

    public NDEFMsg(NDEFRecord record) {
        addRecord(record);
    }

    /**
     * Parses the records of a serialized message.
     *
     * @throws STException INVALID_NDEF_DATA when a record is truncated
     */
    public NDEFMsg(byte[] buffer) throws STException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
        while (inputStream.available() > 0) {
            mNDEFRecords.add(new NDEFRecord(inputStream));
        }
    }

    public void addRecord(NDEFRecord record) {
        mNDEFRecords.add(record);
    }

    public int getNbrOfRecords() {
        return mNDEFRecords.size();
    }

    /**
     * @return the records, MB set on the first and ME on the last
     */
    public byte[] serialize() throws STException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (int i = 0; i < mNDEFRecords.size(); i++) {
            NDEFRecord record = mNDEFRecords.get(i);
            record.setMB(i == 0);
            record.setME(i == mNDEFRecords.size() - 1);
            byte[] data = record.serialize();
            outputStream.write(data, 0, data.length);
        }
        return outputStream.toByteArray();
    }

    /**
     * @return a new message parsed from this one's bytes: it shares no record with this one
     */
    public NDEFMsg copy() throws STException {
        return new NDEFMsg(serialize());
    }

    /**
     * @return the message in an NDEF Message TLV (1-byte length, or 0xFF and a 2-byte length),
     * followed by a Terminator TLV
     */
    public byte[] formatType5() throws STException {
        byte[] message = serialize();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(NDEF_MESSAGE_TLV);
        if (message.length < 0xFF) {
            outputStream.write(message.length);
        } else {
            outputStream.write(0xFF);
            outputStream.write(message.length >> 8);
            outputStream.write(message.length);
        }
        outputStream.write(message, 0, message.length);
        outputStream.write(TERMINATOR_TLV);
        return outputStream.toByteArray();
    }

    public String toString() {
        String txt = "";
        for (NDEFRecord record : mNDEFRecords) {
            txt += record.toString();
        }
        return txt;
    }
}
