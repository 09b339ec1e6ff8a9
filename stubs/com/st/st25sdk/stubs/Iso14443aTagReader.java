/*
 * STAND-IN for a reader with an ISO 14443-A tag in its field; it is not a real reader or tag. It
 * keeps the tag's UID and its ISO 14443-3 state and answers, by decoding each frame: REQA and
 * WUPA (ATQA), anticollision and select per cascade level (CT, UID part, BCC; SAK), HLTA, RATS
 * (ATS), PPS and DESELECT. A halted tag answers only WUPA. Any other frame goes to answer(), which
 * the tag stand-ins of the upper protocols (Type 2, Type 4) override; a frame nobody decodes gets no
 * response (STException RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443aCommand;

import java.util.Arrays;

public class Iso14443aTagReader extends TagReaderStandIn {

    public enum State { IDLE, READY, ACTIVE, HALT }

    protected final byte[] mUid;
    protected final byte mSak;
    protected State mState = State.IDLE;
    private int mCascadeLevel;

    /**
     * @param uid a 4-, 7- or 10-byte UID
     * @param sak the SAK of the last cascade level (0x20 for an ISO 14443-4 tag)
     */
    public Iso14443aTagReader(byte[] uid, byte sak) {
        mUid = uid.clone();
        mSak = sak;
    }

    @Override
    protected byte[] decode(Object frameMode, byte[] data) throws STException {
        int cmd = data[0] & 0xFF;
        if (frameMode == Iso14443aCommand.iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME && data.length == 1) {
            boolean wakeUp = (cmd == 0x52);
            if ((cmd == 0x26 && mState == State.IDLE) || wakeUp) {
                mState = State.READY;
                mCascadeLevel = 0;
                return atqa();
            }
            return null;
        }
        if (mState == State.HALT) {
            return null;
        }
        if (data.length == 2 && cmd == 0x50 && data[1] == 0x00) {
            mState = State.HALT;
            return new byte[0];
        }
        int level = (cmd - 0x93) / 2;
        if (mState == State.READY && (cmd == 0x93 || cmd == 0x95 || cmd == 0x97) && level == mCascadeLevel) {
            byte[] part = cascadePart(level);
            if (data.length == 2 && data[1] == 0x20) {
                return part;
            }
            if (data.length == 7 && data[1] == 0x70 && Arrays.equals(part, Arrays.copyOfRange(data, 2, 7))) {
                if (level == numberOfCascadeLevels() - 1) {
                    mState = State.ACTIVE;
                    return new byte[] { mSak };
                }
                mCascadeLevel++;
                return new byte[] { 0x04 };
            }
            return null;
        }
        if (mState == State.ACTIVE && data.length == 2 && cmd == 0xE0) {
            // TL, T0 (FSCI 8, TA TB TC present), TA, TB, TC
            return new byte[] { 0x05, 0x78, (byte) 0x80, 0x70, 0x02 };
        }
        if (mState == State.ACTIVE && (cmd & 0xF0) == 0xD0 && data.length >= 2) {
            return new byte[] { data[0] };
        }
        if (mState == State.ACTIVE && data.length == 1 && cmd == 0xC2) {
            mState = State.HALT;
            return new byte[] { data[0] };
        }
        return answer(frameMode, data);
    }

    /**
     * Answers a frame of the tag's upper protocol.
     *
     * @return the answer, or null for no response
     */
    protected byte[] answer(Object frameMode, byte[] data) throws STException {
        return null;
    }

    private int numberOfCascadeLevels() {
        return (mUid.length == 4) ? 1 : (mUid.length == 7) ? 2 : 3;
    }

    private byte[] atqa() {
        int uidSizeBits = (numberOfCascadeLevels() - 1) << 6;
        return new byte[] { (byte) (uidSizeBits | 0x04), 0x00 };
    }

    /**
     * @return the 4 UID bytes of a cascade level (CT and 3 bytes when a level follows), then BCC
     */
    private byte[] cascadePart(int level) {
        byte[] part = new byte[5];
        int offset = 3 * level;
        if (level < numberOfCascadeLevels() - 1) {
            part[0] = (byte) 0x88;
            System.arraycopy(mUid, offset, part, 1, 3);
        } else {
            System.arraycopy(mUid, offset, part, 0, 4);
        }
        part[4] = (byte) (part[0] ^ part[1] ^ part[2] ^ part[3]);
        return part;
    }
}
