/*
 * Static register at address 0x01 holding the duration of the GPO interrupt pulse. It is one byte,
 * read and written through the configuration commands of STType5Register without a parameter
 * address.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * Duration of the GPO interrupt pulse
 */
public class ST25DVRegisterITTime extends STType5Register {

    public static ST25DVRegisterITTime newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterITTime(iso15693CustomCommand);
    }

    public ST25DVRegisterITTime(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x01, "IT_TIME", "Duration of the GPO interrupt pulse",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
