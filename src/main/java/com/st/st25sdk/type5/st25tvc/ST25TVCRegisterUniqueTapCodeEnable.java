/*
 * Models the 8-bit read-write register, at parameter address 0x00 of register 0x02, that switches
 * the Unique Tap Code feature, with bit 0 as UTC_CFG and bits 7 to 1 as RFU. The factory fixes
 * addresses and description, and the constructor declares both fields by mask. The two methods
 * read or write only UTC_CFG, which they look up by name. The code value itself is read from the
 * register at parameter address 0x01 of the same register address.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class implements the register corresponding to the Unique Tap Code enablement.
 */
@SuppressWarnings("serial")
public class ST25TVCRegisterUniqueTapCodeEnable extends STType5Register {

    public static ST25TVCRegisterUniqueTapCodeEnable newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [7:1] : RFU\nBit [0] : UTC_CFG\n";

        return new ST25TVCRegisterUniqueTapCodeEnable(customCommands,
                0x02, 0x00,
                "UniqueTapCodeEnabled",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    public ST25TVCRegisterUniqueTapCodeEnable(Iso15693CustomCommand customCommands,
                                                  int register_address,
                                                  int register_parameters_address,
                                                  String name, String description,
                                                  RegisterAccessRights accessRights,
                                                  RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            add(new STRegisterField("UTC_CFG", "Unique Tap Code enabled\n", 0x01));
            // Together with UTC_CFG the masks 0x01 and 0xFE cover all eight bits; no method in
            // this class reads or writes RFU.
            add(new STRegisterField("RFU", "Reserved for Future Use", 0xFE));
        }});
    }

    /**
     * Get the state of the UTC feature
     *
     * @return whether UTC feature is enabled or not
     *
     * @throws STException
     */
    public boolean isUniqueTapCodeEnabled()
            throws STException
    {
        ST25TVCRegisterUniqueTapCodeEnable.STRegisterField RegisterField;
        boolean                                               isUniqueTapCodeEnabled;

        RegisterField = getRegisterField("UTC_CFG");
        int fieldValue = RegisterField.getValue();
        // With the 0x01 mask the field holds 0 or 1, and only 1 counts as enabled.
        isUniqueTapCodeEnabled = (fieldValue == 1);

        return isUniqueTapCodeEnabled;
    }

    /**
     * Enable or disable the UTC feature
     *
     * @param isUniqueTapCodeEnabled true to enable the UTC feature, false to disable it
     *
     * @throws STException
     */
    public void enableUniqueTapCode(boolean isUniqueTapCodeEnabled) throws STException {
        ST25TVCRegisterUniqueTapCodeEnable.STRegisterField registerField;

        // true maps to 1 and false to 0; only UTC_CFG is set here, and RFU is not touched by this
        // method.
        int fieldValue = isUniqueTapCodeEnabled?1:0;
        registerField = getRegisterField("UTC_CFG");
        registerField.setValue(fieldValue);
    }
}
