/*
 * STAND-IN for a reader with an NFC Forum Type 2 tag in its field; it is not a real reader or tag.
 * The tag has a 7-byte UID and 100 blocks of 4 bytes: the header (UID and BCCs in blocks 0-2,
 * static lock bytes at 10-11, CC in block 3), then the T2T area of 384 bytes (CC E1 10 30 00), whose
 * last 8 bytes, from 392 on, hold the dynamic lock bytes. It starts blank (CC and T2T area zeroed)
 * or formatted: a Lock Control TLV (lock bits at 392, 42 bits of 8 bytes each), an empty NDEF
 * Message TLV and a Terminator TLV. Once selected through its ISO 14443-A superclass it answers,
 * in standard frames: READ (0x30, the 16 bytes from a block, rolling over to block 0 past the end),
 * WRITE (0xA2, one block; the static lock block 2 and the CC block 3 OR the new bits into the old,
 * as OTP) and SECTOR SELECT (0xC2 0xFF, ACK; then the sector and 3 bytes 0x00, no answer for its
 * only sector 0). A bad block number or sector gets NAK (0x00); another frame gets no response.
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.command.Iso14443aCommand;

public class Type2TagReader extends Iso14443aTagReader {

    private static final byte[] ACK = { 0x0A };
    private static final byte[] NAK = { 0x00 };
    private static final int NBR_OF_BLOCKS = 100;

    private final byte[] mMemory = new byte[NBR_OF_BLOCKS * 4];
    private boolean mSectorSelectStarted;

    public Type2TagReader(byte[] uid, boolean formatted) {
        super(uid, (byte) 0x00);
        System.arraycopy(uid, 0, mMemory, 0, 3);
        mMemory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, mMemory, 4, 4);
        mMemory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        if (formatted) {
            byte[] ccAndTlvs = { (byte) 0xE1, 0x10, 0x30, 0x00, 0x01, 0x03, (byte) 0xC8, 0x2A, 0x35, 0x03, 0x00, (byte) 0xFE };
            System.arraycopy(ccAndTlvs, 0, mMemory, 12, ccAndTlvs.length);
        }
    }

    @Override
    protected byte[] answer(Object frameMode, byte[] data) {
        if ((mState != State.ACTIVE) || (frameMode != Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME)) {
            return null;
        }
        int block = (data.length > 1) ? (data[1] & 0xFF) : 0;
        if (mSectorSelectStarted) {
            mSectorSelectStarted = false;
            return ((data.length == 4) && (data[0] == 0)) ? null : NAK;
        }
        if ((data.length == 2) && (data[0] == 0x30)) {
            if (block >= NBR_OF_BLOCKS) {
                return NAK;
            }
            byte[] response = new byte[16];
            for (int i = 0; i < response.length; i++) {
                response[i] = mMemory[(block * 4 + i) % mMemory.length];
            }
            return response;
        }
        if ((data.length == 6) && (data[0] == (byte) 0xA2)) {
            if ((block < 2) || (block >= NBR_OF_BLOCKS)) {
                return NAK;
            }
            for (int i = 0; i < 4; i++) {
                mMemory[block * 4 + i] = (block <= 3) ? (byte) (mMemory[block * 4 + i] | data[2 + i]) : data[2 + i];
            }
            return ACK;
        }
        if ((data.length == 2) && (data[0] == (byte) 0xC2) && (block == 0xFF)) {
            mSectorSelectStarted = true;
            return ACK;
        }
        return null;
    }
}
