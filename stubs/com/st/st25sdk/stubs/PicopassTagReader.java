/*
 * STAND-IN for a reader with a Picopass tag in its field; it is not a real reader or tag. It keeps
 * the tag's memory of 8-byte blocks (0: serial number CSN, 1: configuration, 2: e-purse, 3 and 4:
 * keys Kd and Kc, read back as FFh) and its state (READY, ACTIVE, SELECTED, HALT). It decodes the
 * opcode byte (even parity over all 8 bits, M1/M0 in bits 6-5, which must agree with the reader's
 * frame mode, Kc in bit 4, instruction in bits 3-0) and answers ACTALL and ACT (empty answer),
 * IDENTIFY (the anticollision serial number ASN, the CSN rotated by 3 bits), SELECT by ASN or CSN
 * (CSN), DETECT, READ, READ4, PAGESEL (page 0: the configuration block), UPDATE (the block written)
 * and HALT (no answer). READCHECK answers the block and picks Kd, or Kc when the Kc bit is set;
 * CHECK then answers 4 bytes computed from that key and the request (no cipher). A frame it cannot
 * decode gets no response (STException RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;


import com.st.st25sdk.command.PicopassCommand;

import java.util.Arrays;

public class PicopassTagReader extends TagReaderStandIn {

    private enum State { READY, ACTIVE, SELECTED, HALT }

    private static final int BLOCK = 8;

    private final byte[] mMemory;
    private final byte[] mAsn = new byte[BLOCK];
    private State mState = State.READY;
    private int mKeyBlock = -1;

    /**
     * @param csn the 8-byte serial number, kept in block 0
     * @param nbBlocks the number of blocks of the memory
     */
    public PicopassTagReader(byte[] csn, int nbBlocks) {
        mMemory = new byte[nbBlocks * BLOCK];
        System.arraycopy(csn, 0, mMemory, 0, BLOCK);
        for (int i = 0; i < BLOCK; i++) {
            mAsn[i] = (byte) (((csn[i] & 0xFF) >> 3) | (csn[(i + 1) % BLOCK] << 5));
        }
    }

    @Override
    protected byte[] decode(Object frameMode, byte[] data) {
        int opcode = data[0] & 0xFF;
        int ins = opcode & 0x0F;
        boolean kc = (opcode & 0x10) != 0;
        boolean modeAgrees = frameMode instanceof PicopassCommand.picopassRfMode
                && ((PicopassCommand.picopassRfMode) frameMode).ordinal() == ((opcode >> 5) & 0x03);
        if (Integer.bitCount(opcode) % 2 != 0 || (kc && ins != 0x08) || !modeAgrees) {
            return null;
        }
        boolean selected = mState == State.SELECTED;
        int address = (data.length > 1) ? data[1] & 0xFF : 0;
        switch (ins + (data.length << 4)) { // instruction and frame length

            case 0x1A: // ACTALL
                if (mState == State.HALT) {
                    return null;
                }
                mState = State.ACTIVE;
                return new byte[0];
            case 0x1E: // ACT
                if (mState != State.HALT) {
                    return null;
                }
                mState = State.ACTIVE;
                return new byte[0];
            case 0x1C: // IDENTIFY
                return (mState == State.ACTIVE) ? mAsn.clone() : null;
            case 0x91: // SELECT
                byte[] serial = Arrays.copyOfRange(data, 1, 9);
                if (mState == State.HALT || !(Arrays.equals(serial, mAsn) || Arrays.equals(serial, block(0)))) {
                    return null;
                }
                mState = State.SELECTED;
                return block(0);
            case 0x1F: // DETECT
                return (mState != State.HALT) ? new byte[0] : null;
            case 0x10: // HALT
                if (selected) {
                    mState = State.HALT;
                }
                return null;
            case 0x2C: // READ
                return selected ? read(address, 1) : null;
            case 0x26: // READ4
                return selected ? read(address, 4) : null;
            case 0x24: // PAGESEL
                return (selected && address == 0) ? read(1, 1) : null;
            case 0xA7: // UPDATE
            case 0xE7: // UPDATE with MAC
                if (!selected || address == 0 || address >= mMemory.length / BLOCK) {
                    return null;
                }
                System.arraycopy(data, 2, mMemory, address * BLOCK, BLOCK);
                return read(address, 1);
            case 0x28: // READCHECK
                if (!selected) {
                    return null;
                }
                mKeyBlock = kc ? 4 : 3;
                return read(address, 1);
            case 0x95: // CHECK: challenge, reader MAC
                if (!selected || mKeyBlock < 0) {
                    return null;
                }
                byte[] key = block(mKeyBlock);
                byte[] tagMac = new byte[4];
                for (int i = 0; i < 4; i++) {
                    tagMac[i] = (byte) (key[i] ^ key[i + 4] ^ data[1 + i] ^ data[5 + i]);
                }
                return tagMac;
            default:
                return null;
        }
    }

    private byte[] block(int number) {
        return Arrays.copyOfRange(mMemory, number * BLOCK, (number + 1) * BLOCK);
    }

    /**
     * @return the blocks from address on, key blocks as FFh; null past the memory
     */
    private byte[] read(int address, int nbBlocks) {
        if (address + nbBlocks > mMemory.length / BLOCK) {
            return null;
        }
        byte[] data = new byte[nbBlocks * BLOCK];
        for (int i = 0; i < nbBlocks; i++) {
            int number = address + i;
            byte[] content = block(number);
            if (number == 3 || number == 4) {
                Arrays.fill(content, (byte) 0xFF);
            }
            System.arraycopy(content, 0, data, i * BLOCK, BLOCK);
        }
        return data;
    }
}
