/*
 * Static RF security status register of one area, holding its password control and read/write
 * protection bits.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * RF security status of area i (1 to 4): its password and access rights.
 */
public class ST25DVRegisterRfAiSS extends STType5Register {

    public static ST25DVRegisterRfAiSS newInstance(Iso15693CustomCommand iso15693CustomCommand, int area) {
        return new ST25DVRegisterRfAiSS(iso15693CustomCommand, area);
    }

    public ST25DVRegisterRfAiSS(Iso15693CustomCommand iso15693CustomCommand, int area) {
        // Address 2 * area + 2 gives 0x04, 0x06, 0x08 and 0x0A for areas 1 to 4. The description
        // names bits [3:2] and [1:0] with the area number.
        super(iso15693CustomCommand, 2 * area + 2, "RFA" + area + "SS",
                "Bits [3:2] : RW_PROTECTION_A" + area + "\nBits [1:0] : PWD_CTRL_A" + area + "\n",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
