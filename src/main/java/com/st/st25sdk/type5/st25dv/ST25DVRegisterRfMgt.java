/*
 * Static register at 0x03 in which bit 0 disables RF and bit 1 puts RF to sleep. Each bit is a
 * named field, and ST25DVTag.killRf reaches it through the enum modes.
 */
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * RF management: RF_DISABLE (the tag answers RF commands with an error) and RF_SLEEP (the tag does
 * not answer).
 */
public class ST25DVRegisterRfMgt extends STType5Register {

    /**
     * Implements RfManagementModeBase so that killRf accepts these modes. The name of each
     * constant is also the name of its register field.
     */
    public enum ST25DVRegisterRFMngtControl implements ST25DVTag.RfManagementModeBase {
        RF_DISABLE,
        RF_SLEEP
    }

    public static ST25DVRegisterRfMgt newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterRfMgt(iso15693CustomCommand);
    }

    public ST25DVRegisterRfMgt(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x03, "RF_MNGT", "Bit [0] : RF_DISABLE\nBit [1] : RF_SLEEP\n",
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
        // The field masks 0x01 and 0x02 match bits 0 and 1. Fields are looked up by name, so the
        // enum names must stay equal to these names.
        createFieldHash(new ArrayList<STRegisterField>() {{
            add(new STRegisterField(ST25DVRegisterRFMngtControl.RF_DISABLE.toString(), "1: RF commands answered with an error\n", 0x01));
            add(new STRegisterField(ST25DVRegisterRFMngtControl.RF_SLEEP.toString(), "1: RF commands not answered\n", 0x02));
        }});
    }

    public void setRFMngt(ST25DVRegisterRFMngtControl field, boolean enable) throws STException {
        // Writes 1 or 0 into the one field that the enum constant names.
        getRegisterField(field.toString()).setValue(enable ? 1 : 0);
    }
}
