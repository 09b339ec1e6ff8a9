/*
 * STAND-IN for a reader with an NFC Forum Type 1 tag in its field; it is not a real reader or tag.
 * It keeps the tag's header bytes HR0/HR1 and its memory of 8-byte blocks, whose block 0 holds the
 * 7-byte UID, and answers, by decoding each frame: REQA/WUPA (through Iso14443aTagReader), RID
 * (HR0, HR1, UID0-3), then, addressed by the UID0-3 bytes the frame ends with: RALL (HR0, HR1,
 * blocks 0 to Eh), READ and WRITE-E/WRITE-NE (address, byte), RSEG (segment address, 128 bytes),
 * READ8 and WRITE-E8/WRITE-NE8 (block address, 8 bytes). A no-erase write ORs its bits into the
 * memory. A frame it cannot decode, another UID or an address past the memory gets no response
 * (STException RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.Helper;

import java.util.Arrays;

public class Type1TagReader extends Iso14443aTagReader {

    private final byte mHr0;
    private final byte mHr1;
    private final byte[] mMemory;

    /**
     * @param uid the 7-byte UID, kept in block 0
     * @param hr0 HR0 (11h: static memory of 120 bytes, 12h: dynamic memory)
     * @param hr1 HR1
     * @param size the memory size in bytes, a multiple of 8
     */
    public Type1TagReader(byte[] uid, byte hr0, byte hr1, int size) {
        super(uid, (byte) 0x00);
        mHr0 = hr0;
        mHr1 = hr1;
        mMemory = new byte[size];
        System.arraycopy(uid, 0, mMemory, 0, 7);
    }

    @Override
    protected byte[] answer(Object frameMode, byte[] data) {
        int cmd = data[0] & 0xFF;
        if (cmd == 0x78 && data.length == 7) {
            return new byte[] { mHr0, mHr1, mMemory[0], mMemory[1], mMemory[2], mMemory[3] };
        }
        int end = data.length - 4;
        if (end < 3 || !Arrays.equals(Arrays.copyOfRange(data, end, data.length), Arrays.copyOf(mMemory, 4))) {
            return null;
        }
        int address = data[1] & 0xFF;
        switch (cmd + (end << 8)) { // opcode and length before the UID
            case 0x300: // RALL
                return Helper.concatenateByteArrays(new byte[] { mHr0, mHr1 }, Arrays.copyOf(mMemory, 120));
            case 0x301: // READ
                return access(address, 1, null, false);
            case 0x353: // WRITE-E
                return access(address, 1, new byte[] { data[2] }, false);
            case 0x31A: // WRITE-NE
                return access(address, 1, new byte[] { data[2] }, true);
            case 0xA10: // RSEG
                return access(address & 0xF0, 128, null, false);
            case 0xA02: // READ8
                return access(address, 8, null, false);
            case 0xA54: // WRITE-E8
                return access(address, 8, Arrays.copyOfRange(data, 2, 10), false);
            case 0xA1B: // WRITE-NE8
                return access(address, 8, Arrays.copyOfRange(data, 2, 10), true);
            default:
                return null;
        }
    }

    /**
     * Reads, or writes then reads, size bytes at unit (byte, block or segment) address.
     *
     * @return the address byte, then the bytes; null past the memory
     */
    private byte[] access(int address, int size, byte[] write, boolean or) {
        int offset = (size == 128) ? (address >> 4) * 128 : address * size;
        if (offset + size > mMemory.length) {
            return null;
        }
        for (int i = 0; write != null && i < size; i++) {
            mMemory[offset + i] = (byte) (or ? mMemory[offset + i] | write[i] : write[i]);
        }
        byte[] answer = new byte[1 + size];
        answer[0] = (byte) address;
        System.arraycopy(mMemory, offset, answer, 1, size);
        return answer;
    }
}
