package com.st.st25sdk.type5;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * A configuration register of a Type 5 tag, read and written with the read/write configuration
 * custom commands: by its register address, or by its register address and parameter address. The
 * value is 1 to 4 bytes as the data size says, least significant byte first.
 */
public class STType5Register extends STRegister {

    private static final int NO_PARAMETER_ADDRESS = -1;

    protected Iso15693CustomCommand mIso15693CustomCommand;
    protected int mParameterAddress;

    public STType5Register(Iso15693CustomCommand iso15693CustomCommand, int registerAddress,
                           String registerName, String registerContentDescription,
                           RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        this(iso15693CustomCommand, registerAddress, NO_PARAMETER_ADDRESS, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);
    }

    public STType5Register(Iso15693CustomCommand iso15693CustomCommand, int registerAddress, int parameterAddress,
                           String registerName, String registerContentDescription,
                           RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        super(registerAddress, registerName, registerContentDescription, registerAccessRights, registerDataSize);
        mIso15693CustomCommand = iso15693CustomCommand;
        mParameterAddress = parameterAddress;
    }

    protected int getNbrOfBytes() {
        return mRegisterDataSize.ordinal() + 1;
    }

    /**
     * @return the value in the answer after its flags byte, least significant byte first
     */
    protected int getValue(byte[] answer) {
        int value = 0;
        for (int i = getNbrOfBytes(); i >= 1; i--) {
            value = (value << 8) | (answer[i] & 0xFF);
        }
        return value;
    }

    protected byte[] getBytes(int value) {
        byte[] data = new byte[getNbrOfBytes()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (value >> (8 * i));
        }
        return data;
    }

    @Override
    protected int readTagRegisterValue() throws STException {
        byte[] answer = (mParameterAddress == NO_PARAMETER_ADDRESS)
                ? mIso15693CustomCommand.readConfig(mRegisterAddress)
                : mIso15693CustomCommand.readConfig(mRegisterAddress, mParameterAddress);
        return getValue(answer);
    }

    @Override
    protected void writeRegisterValue(int registerValue) throws STException {
        if (mParameterAddress == NO_PARAMETER_ADDRESS) {
            mIso15693CustomCommand.writeConfig(mRegisterAddress, getBytes(registerValue));
        } else {
            mIso15693CustomCommand.writeConfig(mRegisterAddress, mParameterAddress, getBytes(registerValue));
        }
    }
}
