/*
 * Reads the 24-bit read-only tamper detect status register, at parameter address 0x06 of register
 * 0x03, split into two fields by mask. The constructor declares TD_EVENT over the low 16 bits and
 * TD_LOOP over the top 8 bits. Each getter looks up its field by that name and returns its value.
 * There are no setters, in line with REGISTER_READ_ONLY.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class represents the register that monitors the tamper detection status information.
 */

@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectStatus extends STType5Register {

    public static ST25TVCRegisterTamperDetectStatus newInstance(Iso15693CustomCommand customCommands) {
        // The text gives bits 23 to 16 and 15 to 0, the same split as the two masks declared in
        // the constructor.
        String description = "Bits [23:16] : TD_STATUS\n" +
                             "Bits [15:0]  : TD_EVENT\n";

        return new ST25TVCRegisterTamperDetectStatus(customCommands,
                0x03, 0x06,
                "TamperDetectStatus",
                description,
                RegisterAccessRights.REGISTER_READ_ONLY,
                RegisterDataSize.REGISTER_DATA_ON_24_BITS);
    }

    public ST25TVCRegisterTamperDetectStatus(Iso15693CustomCommand customCommands,
                                      int register_address,
                                      int register_parameters_address,
                                      String name, String description,
                                      RegisterAccessRights accessRights,
                                      RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                // The two masks 0x00FFFF and 0xFF0000 do not overlap and together cover all 24
                // bits.
                add(new STRegisterField("TD_EVENT", "Tamper detect event status\n", 0x00FFFF));
                add(new STRegisterField("TD_LOOP", "Tamper detect loop status\n", 0xFF0000));
            }
        });
    }

    /**
     * Get the TD_EVENT field of the register
     *
     * @return the tamper detect event status
     */
    public int getTamperDetectEventStatus()
            throws STException
    {
        ST25TVCRegisterTamperDetectStatus.STRegisterField RegisterField;
        int tamperDetectEventStatus;

        RegisterField = getRegisterField("TD_EVENT");
        // Returned as int, so the 16-bit field reads as 0 to 65535 with no sign change.
        tamperDetectEventStatus = RegisterField.getValue();

        return tamperDetectEventStatus;
    }
    /**
     * Get the TD_LOOP field of the register
     *
     * @return the tamper detect loop status
     */
    public byte getTamperDetectLoopStatus()
            throws STException
    {
        ST25TVCRegisterTamperDetectStatus.STRegisterField RegisterField;
        byte tamperDetectLoopStatus;

        RegisterField = getRegisterField("TD_LOOP");
        // The cast keeps only the low 8 bits of what getValue returns, and values above 127 read
        // as negative, for example 0x80 as -128.
        tamperDetectLoopStatus = (byte)(RegisterField.getValue());

        return tamperDetectLoopStatus;
    }
}
