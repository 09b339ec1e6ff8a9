/*
 * STAND-IN for a reader with an NFC Forum Type 3 tag in its field; it is not a real reader or tag.
 * It keeps the tag's NFCID2, PAD, system code and its memory of 16-byte blocks, and answers, by
 * decoding each frame (without the length byte, which the reader handles): SENSF_REQ (SENSF_RES:
 * NFCID2, PAD, and the system code when the request code is 01h) when the system code matches, FFh
 * matching any byte; CHECK and UPDATE addressed by NFCID2, with a service code list (little-endian
 * codes) and 2-byte block list elements. The tag has the service 0009h (read/write), plus 000Bh
 * (read only) for CHECK. A failed access answers status flag 1 FFh with status flag 2 A6h (service
 * not there) or A8h (block number out of range) and changes nothing. A frame it cannot decode or
 * another NFCID2 gets no response (STException RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.Helper;

import java.util.Arrays;

public class Type3TagReader extends TagReaderStandIn {

    private static final int BLOCK = 16;

    private final byte[] mNfcId2;
    private final byte[] mPad;
    private final byte[] mSystemCode;
    private final byte[] mMemory;

    /**
     * @param nfcId2 the 8-byte NFCID2
     * @param pad the 8-byte PAD
     * @param systemCode the 2-byte system code
     * @param nbBlocks the number of blocks of the memory
     */
    public Type3TagReader(byte[] nfcId2, byte[] pad, byte[] systemCode, int nbBlocks) {
        mNfcId2 = nfcId2.clone();
        mPad = pad.clone();
        mSystemCode = systemCode.clone();
        mMemory = new byte[nbBlocks * BLOCK];
    }

    @Override
    protected byte[] decode(Object frameMode, byte[] data) {
        int cmd = data[0];
        if (cmd == 0x00 && data.length == 5) { // SENSF_REQ: system code, request code, time slots
            for (int i = 0; i < 2; i++) {
                if (data[1 + i] != (byte) 0xFF && data[1 + i] != mSystemCode[i]) {
                    return null;
                }
            }
            byte[] response = concat(new byte[] { 0x01 }, concat(mNfcId2, mPad));
            return (data[3] == 0x01) ? concat(response, mSystemCode) : response;
        }
        if ((cmd != 0x06 && cmd != 0x08) || data.length < 11
                || !Arrays.equals(mNfcId2, Arrays.copyOfRange(data, 1, 9))) {
            return null;
        }
        boolean update = (cmd == 0x08);
        int nbServices = data[9] & 0xFF;
        int idx = 10 + 2 * nbServices; // number of blocks, then the block list
        int nbBlocks = (idx < data.length) ? data[idx] & 0xFF : 0;
        int dataStart = idx + 1 + 2 * nbBlocks;
        if (nbBlocks == 0 || data.length != dataStart + (update ? BLOCK * nbBlocks : 0)) {
            return null;
        }
        byte[] header = concat(new byte[] { (byte) (cmd + 1) }, mNfcId2);
        int[] offsets = new int[nbBlocks];
        for (int i = 0; i < nbBlocks; i++) {
            int element = data[idx + 1 + 2 * i] & 0xFF;
            int order = element & 0x0F;
            if ((element & 0x80) == 0) {
                return null; // a 3-byte element, which the library does not send
            }
            int code = (order < nbServices) ? (data[10 + 2 * order] & 0xFF) | (data[11 + 2 * order] & 0xFF) << 8 : -1;
            offsets[i] = (data[idx + 2 + 2 * i] & 0xFF) * BLOCK;
            if (code != 0x0009 && (update || code != 0x000B)) {
                return concat(header, new byte[] { (byte) 0xFF, (byte) 0xA6 });
            }
            if (offsets[i] >= mMemory.length) {
                return concat(header, new byte[] { (byte) 0xFF, (byte) 0xA8 });
            }
        }
        if (update) {
            for (int i = 0; i < nbBlocks; i++) {
                System.arraycopy(data, dataStart + i * BLOCK, mMemory, offsets[i], BLOCK);
            }
            return concat(header, new byte[2]);
        }
        byte[] blocks = new byte[3 + nbBlocks * BLOCK]; // status flags, number of blocks, blocks
        blocks[2] = (byte) nbBlocks;
        for (int i = 0; i < nbBlocks; i++) {
            System.arraycopy(mMemory, offsets[i], blocks, 3 + i * BLOCK, BLOCK);
        }
        return concat(header, blocks);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return Helper.concatenateByteArrays(first, second);
    }
}
