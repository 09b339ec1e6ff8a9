/*
 * Register for the dynamic energy harvesting control byte at ST25DVTag.EH_CTRL_DYN. It overrides
 * the read and the write of STType5Register so that both go through the dynamic configuration
 * commands instead of the static ones.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * Dynamic energy harvesting control (EH_CTRL_Dyn), read and written with the dynamic
 * configuration commands.
 */
public class ST25DVDynRegisterEh extends STType5Register {

    public static ST25DVDynRegisterEh newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVDynRegisterEh(iso15693CustomCommand);
    }

    public ST25DVDynRegisterEh(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, ST25DVTag.EH_CTRL_DYN, "EH_CTRL_Dyn",
                "Bit [0] : EH_EN\nBit [1] : EH_ON\nBit [2] : FIELD_ON\nBit [3] : VCC_ON\n",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    @Override
    protected int readTagRegisterValue() throws STException {
        // readDynConfig answers a status byte, then the value; getValue skips that first byte. The
        // false argument selects the non-fast command.
        return getValue(mIso15693CustomCommand.readDynConfig(mRegisterAddress, Iso15693CustomCommand.DEFAULT_FLAGS, false));
    }

    @Override
    protected void writeRegisterValue(int registerValue) throws STException {
        // The cast keeps only the low byte of registerValue, which is sent with the default flags.
        mIso15693CustomCommand.writeDynConfig(mRegisterAddress, (byte) registerValue, Iso15693CustomCommand.DEFAULT_FLAGS);
    }
}
