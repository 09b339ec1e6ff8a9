/*
 * Static register at address 0x00 that selects the events driving the GPO. It is one byte, the
 * first key of ST25DVTag's register map, and is accessed through the static configuration
 * commands.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * GPO configuration: the events that drive the GPO
 */
public class ST25DVRegisterGpo extends STType5Register {

    public static ST25DVRegisterGpo newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterGpo(iso15693CustomCommand);
    }

    public ST25DVRegisterGpo(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x00, "GPO", "GPO configuration: the events that drive the GPO",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
