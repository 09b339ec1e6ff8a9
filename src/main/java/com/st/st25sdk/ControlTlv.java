package com.st.st25sdk;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A TLV of a tag's memory: type, length (one byte, or 0xFF and two bytes) and value. The NULL TLV
 * (0x00) and the Terminator TLV (0xFE) are a single type byte.
 */
public class ControlTlv {

    private static final byte NULL_TLV = 0x00;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;

    private byte mType;
    private int mLength;
    private byte[] mValue = new byte[0];
    private int mTlvSize;

    public ControlTlv(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Decodes the TLV that starts at offset. Its value holds the bytes of the buffer, at most
     * length of them.
     */
    public ControlTlv(byte[] buffer, int offset) {
        if (offset >= buffer.length) {
            return;
        }
        mType = buffer[offset];
        if ((mType == NULL_TLV) || (mType == TERMINATOR_TLV)) {
            mTlvSize = 1;
            return;
        }
        int index = offset + 1;
        if (index >= buffer.length) {
            return;
        }
        mLength = buffer[index++] & 0xFF;
        if (mLength == 0xFF) {
            if (index + 2 > buffer.length) {
                return;
            }
            mLength = ((buffer[index] & 0xFF) << 8) | (buffer[index + 1] & 0xFF);
            index += 2;
        }
        mValue = Arrays.copyOfRange(buffer, index, Math.min(index + mLength, buffer.length));
        mTlvSize = (index - offset) + mLength;
    }

    public byte getType() {
        return mType;
    }

    public int getLength() {
        return mLength;
    }

    public byte[] getValue() {
        return mValue;
    }

    /**
     * @return the number of bytes of the TLV (type, length and value), or 0 when no TLV could be
     * decoded
     */
    public int getTlvSize() {
        return mTlvSize;
    }

    public byte[] rebuildBufferFromTlv() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(mType);
        if ((mType != NULL_TLV) && (mType != TERMINATOR_TLV)) {
            if (mLength < 0xFF) {
                outputStream.write(mLength);
            } else {
                outputStream.write(0xFF);
                outputStream.write(mLength >> 8);
                outputStream.write(mLength);
            }
            outputStream.write(mValue, 0, mValue.length);
        }
        return outputStream.toByteArray();
    }
}
