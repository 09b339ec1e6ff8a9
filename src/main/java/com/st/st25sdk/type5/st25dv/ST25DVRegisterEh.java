/*
 * Static register at address 0x02 holding the energy harvesting mode applied after power on. It is
 * one byte, read and written through the configuration commands of STType5Register without a
 * parameter address.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * Energy harvesting default mode after power on
 */
public class ST25DVRegisterEh extends STType5Register {

    public static ST25DVRegisterEh newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterEh(iso15693CustomCommand);
    }

    public ST25DVRegisterEh(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x02, "EH_MODE", "Energy harvesting default mode after power on",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
