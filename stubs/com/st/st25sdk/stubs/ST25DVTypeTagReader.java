/*
 * STAND-IN for a reader with an ST25DV-type tag (ISO 15693, dynamic tag with a mailbox) in its
 * field; it is not a real reader or tag. On top of the Type 5 stand-in it keeps the static
 * configuration registers 0x00 to 0x0A and 0x0F (register 0x03 is the RF management / kill
 * register: bit 0 makes the tag answer every frame with error 0x0F, bit 1 makes it mute), the
 * dynamic registers EH_CTRL_Dyn (0x02), MB_CTRL_Dyn (0x0D) and MB_LEN_Dyn (0x0E), a 256-byte
 * mailbox and the GPO. It answers Extended Get System Info (memory size), ManageGPO, the dynamic
 * configuration commands and the mailbox commands (write message, read message, read message
 * length, and their fast forms). A message the RF side writes sets RF_PUT_MSG and MB_LEN_Dyn;
 * the host side (a microcontroller stand-in) takes it with hostReadMessage and answers with
 * hostPutMessage, which sets HOST_PUT_MSG; HOST_PUT_MSG is cleared when the RF side has read the
 * message up to its end. afterRfFrame is called after each frame, for the host side to act.
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister.RegisterAccessRights;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ST25DVTypeTagReader extends Type5TagReader {

    public static final int RF_MNGT = 0x03;
    public static final int EH_CTRL_DYN = 0x02;
    public static final int MB_CTRL_DYN = 0x0D;
    public static final int MB_LEN_DYN = 0x0E;
    public static final int MB_EN = 0x01;
    public static final int HOST_PUT_MSG = 0x02;
    public static final int RF_PUT_MSG = 0x04;
    public static final int ERROR_UNKNOWN = 0x0F;

    private final Map<Integer, Register> mDynRegisters = new HashMap<Integer, Register>();
    private final Register mMbCtrl;
    private final Register mMbLen;
    private final byte[] mMailbox = new byte[256];
    public int mGpoValue = -1;

    /**
     * @param nbrOfBlocks a multiple of 8 (the areas are in 32-byte units); ENDA1 to ENDA3 start at
     *                    the end of memory, which makes one area
     */
    public ST25DVTypeTagReader(byte[] uid, int nbrOfBlocks) {
        super(uid, nbrOfBlocks, false);
        int lastEndA = nbrOfBlocks * BLOCK_SIZE / 32 - 1;
        for (int address = 0x00; address <= 0x0A; address++) {
            boolean isEndA = address == 5 || address == 7 || address == 9;
            addRegister(address, 1, RegisterAccessRights.REGISTER_READ_WRITE, isEndA ? lastEndA : 0);
        }
        addRegister(0x0F, 1, RegisterAccessRights.REGISTER_READ_WRITE, 0);
        mDynRegisters.put(EH_CTRL_DYN, new Register(0, 1, RegisterAccessRights.REGISTER_READ_WRITE));
        mMbCtrl = new Register(0, 1, RegisterAccessRights.REGISTER_READ_WRITE);
        mMbLen = new Register(0, 1, RegisterAccessRights.REGISTER_READ_ONLY);
        mDynRegisters.put(MB_CTRL_DYN, mMbCtrl);
        mDynRegisters.put(MB_LEN_DYN, mMbLen);
    }

    public Register getDynamicRegister(int address) {
        return mDynRegisters.get(address);
    }

    /**
     * Host side: takes the message the RF side put in the mailbox.
     *
     * @return the message, or null when RF_PUT_MSG is not set
     */
    public byte[] hostReadMessage() {
        if ((mMbCtrl.mValue & RF_PUT_MSG) == 0) {
            return null;
        }
        mMbCtrl.mValue &= ~RF_PUT_MSG;
        return Arrays.copyOf(mMailbox, mMbLen.mValue + 1);
    }

    /**
     * Host side: puts a message (1 to 256 bytes) in the mailbox for the RF side.
     *
     * @return false when the mailbox is disabled or holds a message not read yet
     */
    public boolean hostPutMessage(byte[] message) {
        if (mMbCtrl.mValue != MB_EN) {
            return false;
        }
        System.arraycopy(message, 0, mMailbox, 0, message.length);
        mMbLen.mValue = message.length - 1;
        mMbCtrl.mValue |= HOST_PUT_MSG;
        return true;
    }

    /**
     * Called after each RF frame, answered or not.
     */
    protected void afterRfFrame() {
    }

    @Override
    public byte[] transceive(Object frameMode, String commandName, byte[] data) throws STException {
        try {
            return super.transceive(frameMode, commandName, data);
        } finally {
            afterRfFrame();
        }
    }

    @Override
    protected byte[] answer(int cmd, byte[] p) {
        int rfMngt = getRegister(RF_MNGT).mValue;
        if ((rfMngt & 0x02) != 0) {
            return null;
        }
        if ((rfMngt & 0x01) != 0) {
            return error(ERROR_UNKNOWN);
        }
        switch (cmd) {
            case 0x3B: {
                // Info flags, UID (LSB first), then the memory size when it is requested
                if (p.length != 1) {
                    return null;
                }
                byte[] info = Helper.concatenateByteArrays(new byte[] { (byte) (p[0] & 0x04) }, Helper.reverseByteArray(mUid));
                int nbrOfBlocks = mMemory.length / BLOCK_SIZE - 1;
                byte[] memorySize = { (byte) nbrOfBlocks, (byte) (nbrOfBlocks >> 8), BLOCK_SIZE - 1 };
                return ok((p[0] & 0x04) != 0 ? Helper.concatenateByteArrays(info, memorySize) : info);
            }
            case 0xA9:
                if (p.length != 1) {
                    return null;
                }
                mGpoValue = p[0] & 0xFF;
                return ok();
            case 0xAA:
            case 0xCA:
                return writeMessage(p);
            case 0xAB:
            case 0xCB:
                return p.length == 0 ? ok((byte) mMbLen.mValue) : null;
            case 0xAC:
            case 0xCC:
                return readMessage(p);
            case 0xAD:
            case 0xCD:
                return readRegister(mDynRegisters, p, 1);
            case 0xAE:
                if (p.length == 2 && p[0] == MB_CTRL_DYN) {
                    // Only MB_EN is written; disabling the mailbox empties it
                    mMbCtrl.mValue = ((p[1] & MB_EN) != 0) ? mMbCtrl.mValue | MB_EN : 0;
                    mMbLen.mValue = (mMbCtrl.mValue == 0) ? 0 : mMbLen.mValue;
                    return ok();
                }
                return writeRegister(mDynRegisters, p, 1);
            default:
                return super.answer(cmd, p);
        }
    }

    private byte[] writeMessage(byte[] p) {
        if (p.length < 2 || p.length != (p[0] & 0xFF) + 2) {
            return null;
        }
        if (mMbCtrl.mValue != MB_EN) {
            return error(ERROR_UNKNOWN);
        }
        System.arraycopy(p, 1, mMailbox, 0, p.length - 1);
        mMbLen.mValue = p[0] & 0xFF;
        mMbCtrl.mValue |= RF_PUT_MSG;
        return ok();
    }

    /**
     * p: pointer, number of bytes (0: up to the end of the message)
     */
    private byte[] readMessage(byte[] p) {
        if (p.length != 2) {
            return null;
        }
        int length = mMbLen.mValue + 1;
        int pointer = p[0] & 0xFF;
        int end = (p[1] == 0) ? length : pointer + (p[1] & 0xFF);
        if ((mMbCtrl.mValue & (HOST_PUT_MSG | RF_PUT_MSG)) == 0 || pointer >= length || end > length) {
            return error(ERROR_BLOCK_NOT_AVAILABLE);
        }
        if (end == length) {
            mMbCtrl.mValue &= ~HOST_PUT_MSG;
        }
        return ok(Arrays.copyOfRange(mMailbox, pointer, end));
    }
}
