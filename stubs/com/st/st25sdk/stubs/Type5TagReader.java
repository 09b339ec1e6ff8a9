/*
 * STAND-IN for a reader with an ISO 15693 (NFC Forum Type 5) tag in its field; it is not a real
 * reader or tag. It keeps the tag's UID, a memory of 4-byte blocks and a bank of configuration
 * registers, and answers each frame by decoding it: request flags, command code, the IC
 * manufacturer code 0x02 of a custom command (or the info request of Extended Get System Info),
 * the UID (LSB first) of an addressed frame, then the parameters. It answers READ SINGLE BLOCK,
 * WRITE SINGLE BLOCK and the custom read/write configuration commands, keyed by register address,
 * or by register and parameter address for a tag built with parameter addresses. A read-only
 * register refuses a write; an OTP register only lets bits be set. An answer is the response flags
 * (0x00), then the data, or 0x01 and the ISO 15693 error code. An addressed frame for another
 * UID, or a frame it cannot decode, gets no response (STException RFREADER_NO_RESPONSE).
 * Subclasses answer more commands in answer().
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STRegister.RegisterAccessRights;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Type5TagReader extends TagReaderStandIn {

    public static final int ERROR_CMD_NOT_SUPPORTED = 0x01;
    public static final int ERROR_BLOCK_NOT_AVAILABLE = 0x10;
    public static final int ERROR_BLOCK_LOCKED = 0x12;
    public static final int BLOCK_SIZE = 4;

    public static class Register {
        public int mValue;
        final int mNbrOfBytes;
        final RegisterAccessRights mRights;

        Register(int value, int nbrOfBytes, RegisterAccessRights rights) {
            mValue = value;
            mNbrOfBytes = nbrOfBytes;
            mRights = rights;
        }
    }

    protected final byte[] mUid;
    public final byte[] mMemory;
    private final boolean mParameterAddressed;
    private final Map<Integer, Register> mRegisters = new HashMap<Integer, Register>();

    /**
     * @param uid the 8-byte UID, MSB first
     * @param parameterAddressed true when the configuration registers have a parameter address
     */
    public Type5TagReader(byte[] uid, int nbrOfBlocks, boolean parameterAddressed) {
        mUid = uid.clone();
        mMemory = new byte[nbrOfBlocks * BLOCK_SIZE];
        mParameterAddressed = parameterAddressed;
    }

    /**
     * @param key the register address, or (register address << 8) | parameter address
     */
    public Register addRegister(int key, int nbrOfBytes, RegisterAccessRights rights, int value) {
        Register register = new Register(value, nbrOfBytes, rights);
        mRegisters.put(key, register);
        return register;
    }

    public Register getRegister(int key) {
        return mRegisters.get(key);
    }

    @Override
    protected byte[] decode(Object frameMode, byte[] data) {
        if (data.length < 2) {
            return null;
        }
        int cmd = data[1] & 0xFF;
        boolean custom = cmd >= 0xA0 && cmd <= 0xDF;
        // Before the UID: the manufacturer code of a custom command, the info request of 0x3B
        int pos = (custom || cmd == 0x3B) ? 3 : 2;
        if (data.length < pos || (custom && data[2] != 0x02)) {
            return null;
        }
        if ((data[0] & 0x20) != 0) {
            if (data.length < pos + mUid.length) {
                return null;
            }
            for (int i = 0; i < mUid.length; i++) {
                if (data[pos + i] != mUid[mUid.length - 1 - i]) {
                    return null;
                }
            }
            pos += mUid.length;
        }
        byte[] p = Arrays.copyOfRange(data, pos, data.length);
        return answer(cmd, (cmd == 0x3B) ? Helper.concatenateByteArrays(new byte[] { data[2] }, p) : p);
    }

    /**
     * @param p the parameters after the command code, manufacturer code and UID
     * @return the answer, or null for no response
     */
    protected byte[] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x20:
            case 0x21: {
                int length = (cmd == 0x20) ? 1 : 1 + BLOCK_SIZE;
                if (p.length != length) {
                    return null;
                }
                int address = (p[0] & 0xFF) * BLOCK_SIZE;
                if (address >= mMemory.length) {
                    return error(ERROR_BLOCK_NOT_AVAILABLE);
                }
                if (cmd == 0x20) {
                    return ok(Arrays.copyOfRange(mMemory, address, address + BLOCK_SIZE));
                }
                System.arraycopy(p, 1, mMemory, address, BLOCK_SIZE);
                return ok();
            }
            case 0xA0:
                return readRegister(mRegisters, p, mParameterAddressed ? 2 : 1);
            case 0xA1:
                return writeRegister(mRegisters, p, mParameterAddressed ? 2 : 1);
            default:
                return error(ERROR_CMD_NOT_SUPPORTED);
        }
    }

    private static int key(byte[] p, int addressLength) {
        return (addressLength == 2) ? ((p[0] & 0xFF) << 8) | (p[1] & 0xFF) : p[0] & 0xFF;
    }

    /**
     * Answers the value of the register whose address is the first addressLength bytes of p.
     */
    protected static byte[] readRegister(Map<Integer, Register> registers, byte[] p, int addressLength) {
        if (p.length != addressLength) {
            return null;
        }
        Register register = registers.get(key(p, addressLength));
        if (register == null) {
            return error(ERROR_BLOCK_NOT_AVAILABLE);
        }
        byte[] value = new byte[register.mNbrOfBytes];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) (register.mValue >> (8 * i));
        }
        return ok(value);
    }

    /**
     * Writes the value (LSB first) following the address in p to the register.
     */
    protected static byte[] writeRegister(Map<Integer, Register> registers, byte[] p, int addressLength) {
        Register register = (p.length > addressLength) ? registers.get(key(p, addressLength)) : null;
        if (register == null) {
            return error(ERROR_BLOCK_NOT_AVAILABLE);
        }
        if (p.length != addressLength + register.mNbrOfBytes) {
            return null;
        }
        if (register.mRights == RegisterAccessRights.REGISTER_READ_ONLY) {
            return error(ERROR_BLOCK_LOCKED);
        }
        int value = 0;
        for (int i = p.length - 1; i >= addressLength; i--) {
            value = (value << 8) | (p[i] & 0xFF);
        }
        register.mValue = (register.mRights == RegisterAccessRights.REGISTER_READ_WRITE_OTP)
                ? register.mValue | value : value;
        return ok();
    }

    protected static byte[] ok(byte... data) {
        byte[] answer = new byte[1 + data.length];
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }

    protected static byte[] error(int code) {
        return new byte[] { 0x01, (byte) code };
    }
}
