/*
 * Static register at address 0x0F whose bit 0 at 1 locks the static configuration registers.
 * ST25DVTag maps it on its own, after the run of addresses 0x00 to 0x0A.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * Bit [0] : 1 locks the static configuration registers
 */
public class ST25DVRegisterLockCfg extends STType5Register {

    public static ST25DVRegisterLockCfg newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterLockCfg(iso15693CustomCommand);
    }

    public ST25DVRegisterLockCfg(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x0F, "LOCK_CFG", "Bit [0] : 1 locks the static configuration registers",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
