/*
 * Models one read-write 8-bit register whose bit 0, TD_EVENT_UPDATE_ENABLE, switches the recording
 * of tamper events on or off. The static factory fixes the register and parameter addresses and
 * the text description. The constructor passes them to STType5Register and declares the single
 * field by its mask. The two accessors look that field up by name to read or write it. Bits 7 to 1
 * are declared as no field at all.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class implements the register representing the Tamper detection event update enable.
 */

@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectEventUpdateEnable extends STType5Register {
    /**
     * Build an instance of {@link com.st.st25sdk.type5.st25tvc.ST25TVCRegisterTamperDetectEventUpdateEnable}
     *
     * @param customCommands NFC custom commands used to access the RF interface
     */
    static public ST25TVCRegisterTamperDetectEventUpdateEnable newInstance(Iso15693CustomCommand customCommands) {
        // Name and description are labels passed through to the superclass; the bit layout in the
        // description matches the 0x01 mask declared in the constructor.
        String		_name = "TamperDetectEventUpdateEnable";
        String		_description = "Bits [7:1]: RFU\nBit  [0]  : TD_EVENT_UPDATE_ENABLE\n";

        ST25TVCRegisterTamperDetectEventUpdateEnable	tamperDetectEventUpdateEnable;

        // Register address 0x03 with parameter address 0x00; the other tamper detect registers
        // here share address 0x03 and use parameter addresses 0x01 to 0x06.
        tamperDetectEventUpdateEnable = new ST25TVCRegisterTamperDetectEventUpdateEnable(customCommands, 0x03, 0x00,
                _name, _description,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
        return tamperDetectEventUpdateEnable;
    }

    public ST25TVCRegisterTamperDetectEventUpdateEnable(Iso15693CustomCommand customCommands,
                                                  int register_address,
                                                  int register_parameters_address,
                                                  String name,
                                                  String description,
                                                  RegisterAccessRights accessRights,
                                                  RegisterDataSize dataSize) {
        // The constructor is public and takes addresses, rights and size as arguments, so a caller
        // other than newInstance can build this register with other values while keeping the same
        // field mask.
        super(customCommands,
                register_address,
                register_parameters_address,
                name,
                description,
                accessRights,
                dataSize);

        // The field name given here is the key both accessors pass to getRegisterField, so a
        // rename here must be made there too.
        createFieldHash(
                new ArrayList<STRegisterField>() {
                    {
                        add(new STRegisterField("TD_EVENT_UPDATE_ENABLE",
                                "Set to 1 to memorize Tamper events\n"
                                , 0x01));
                    }
                }
        );
    }

    public boolean isTamperEventUpdateEnabled()
            throws STException {
        ST25TVCRegisterTamperDetectEventUpdateEnable.STRegisterField RegisterField;
        boolean isTamperEventUpdateEnabled;

        RegisterField = getRegisterField("TD_EVENT_UPDATE_ENABLE");
        int fieldValue = RegisterField.getValue();
        // With the 0x01 mask the field holds 0 or 1, and only 1 counts as enabled.
        isTamperEventUpdateEnabled = (fieldValue == 1);

        return isTamperEventUpdateEnabled;
    }

    public void enableTamperEventUpdate(boolean isTamperEventUpdateEnabled) throws STException {
        ST25TVCRegisterTamperDetectEventUpdateEnable.STRegisterField registerField;

        // Maps true to 1 and false to 0, the only two values the one-bit field can hold.
        int fieldValue = isTamperEventUpdateEnabled ? 1 : 0;
        registerField = getRegisterField("TD_EVENT_UPDATE_ENABLE");
        registerField.setValue(fieldValue);
    }
}
