/*
 * STAND-IN for a reader with ISO 14443-B tags in its field (two in the tests); it is not a real
 * reader or tag. Each tag keeps its PUPI and its ISO 14443-3 state and answers, by decoding each
 * frame: REQB/WUPB (ATQB in the time slot it picks among the N slots of PARAM), slot marker, ATTRIB
 * and HLTB addressed by PUPI, and DESELECT of the active tag. A tag picks its slot from the last
 * PUPI byte. A halted tag answers only WUPB; a frame that is not an ISO 14443-B standard frame, a
 * frame no tag answers, or two tags answering in one slot, gives no response (STException
 * RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;


import com.st.st25sdk.command.Iso14443bCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Iso14443bTagsReader extends TagReaderStandIn {

    private enum State { IDLE, READY, ACTIVE, HALT }

    private final byte[][] mPupis;
    private final State[] mStates;
    private final int[] mSlots;

    /**
     * @param pupis the 4-byte PUPI of each tag in the field
     */
    public Iso14443bTagsReader(byte[]... pupis) {
        mPupis = pupis;
        mStates = new State[pupis.length];
        mSlots = new int[pupis.length];
        Arrays.fill(mStates, State.IDLE);
    }

    /**
     * @return the answer of the one tag that answers; tags answering together give no response
     */
    @Override
    protected byte[] decode(Object frameMode, byte[] data) {
        if (frameMode != Iso14443bCommand.iso14443bFrameMode.ISO14443B_STANDARD_FRAME) {
            return null;
        }
        List<byte[]> answers = new ArrayList<byte[]>();
        for (int i = 0; i < mPupis.length; i++) {
            byte[] answer = decode(i, data[0] & 0xFF, data);
            if (answer != null) {
                answers.add(answer);
            }
        }
        return (answers.size() == 1) ? answers.get(0) : null;
    }

    private byte[] decode(int tag, int cmd, byte[] data) {
        State state = mStates[tag];
        boolean addressed = data.length >= 5 && Arrays.equals(mPupis[tag], Arrays.copyOfRange(data, 1, 5));
        if (cmd == 0x05 && data.length == 3) {
            boolean wakeUp = (data[2] & 0x08) != 0;
            if (data[1] != 0x00 || state == State.ACTIVE || (state == State.HALT && !wakeUp)) {
                return null;
            }
            int n = 1 << Math.min(data[2] & 0x07, 4);
            mSlots[tag] = (mPupis[tag][3] & 0xFF) % n + 1;
            mStates[tag] = State.READY;
            return (mSlots[tag] == 1) ? atqb(tag) : null;
        }
        if ((cmd & 0x0F) == 0x05 && data.length == 1) {
            return (state == State.READY && mSlots[tag] == (cmd >> 4) + 1) ? atqb(tag) : null;
        }
        if (cmd == 0x1D && data.length >= 9 && addressed && state == State.READY) {
            mStates[tag] = State.ACTIVE;
            return new byte[] { (byte) (data[8] & 0x0F) }; // MBLI 0, CID
        }
        if (cmd == 0x50 && data.length == 5 && addressed && state != State.HALT) {
            mStates[tag] = State.HALT;
            return new byte[] { 0x00 };
        }
        if (cmd == 0xC2 && data.length == 1 && state == State.ACTIVE) {
            mStates[tag] = State.HALT;
            return new byte[] { data[0] };
        }
        return null;
    }

    /**
     * @return 0x50, PUPI, application data (AFI 0, no application), protocol info (106 kbit/s,
     *         FSCI 8, ISO 14443-4, FWI 7)
     */
    private byte[] atqb(int tag) {
        byte[] atqb = new byte[] { 0x50, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, (byte) 0x81, 0x70 };
        System.arraycopy(mPupis[tag], 0, atqb, 1, 4);
        return atqb;
    }
}
