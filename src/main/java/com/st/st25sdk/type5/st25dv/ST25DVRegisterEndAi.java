/*
 * Static end-of-area register, one per boundary between areas, whose address comes from the area
 * number.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

/**
 * End of area i (1 to 3): the area ends at byte 32 * ENDAi + 31.
 */
public class ST25DVRegisterEndAi extends STType5Register {

    public static ST25DVRegisterEndAi newInstance(Iso15693CustomCommand iso15693CustomCommand, int area) {
        return new ST25DVRegisterEndAi(iso15693CustomCommand, area);
    }

    public ST25DVRegisterEndAi(Iso15693CustomCommand iso15693CustomCommand, int area) {
        // Address 2 * area + 3 gives 0x05, 0x07 and 0x09 for areas 1 to 3, between the RFAiSS
        // registers at 2 * area + 2. ST25DVTag turns each value into an area end.
        super(iso15693CustomCommand, 2 * area + 3, "ENDA" + area, "End of area " + area + " (in 32-byte units)",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }
}
