/*
 * Models the 8-bit read-write TD_SHORT_MSG register, at parameter address 0x04 of register 0x03,
 * as a single field spanning the whole byte. The factory fixes addresses and description, and the
 * constructor registers the field. The byte getter and setter reach that field by the name
 * "TD_SHORT_MSG".
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectShortMsgConfiguration extends STType5Register {
    public static ST25TVCRegisterTamperDetectShortMsgConfiguration newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [7:0] : TD_SHORT_MSG\n";

        return new ST25TVCRegisterTamperDetectShortMsgConfiguration(customCommands,
                0x03, 0x04,
                "TamperDetectShortMsg",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    public ST25TVCRegisterTamperDetectShortMsgConfiguration(Iso15693CustomCommand customCommands,
                                                     int register_address,
                                                     int register_parameters_address,
                                                     String name, String description,
                                                     RegisterAccessRights accessRights,
                                                     RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            // Mask 0x00FF covers all eight bits of the REGISTER_DATA_ON_8_BITS register.
            add(new STRegisterField("TD_SHORT_MSG", "TD_SHORT_MSG\n", 0x00FF));
        }});
    }

    public byte getTdShortMsg() throws STException {
        STRegisterField field = getRegisterField("TD_SHORT_MSG");
        // The cast keeps the low 8 bits and makes values above 127 negative, so 0xFF comes back as
        // -1; mask with 0xFF to read it as 0 to 255.
        return (byte)(field.getValue());
    }

    public void setTdShortMsg(byte value) throws STException {
        STRegisterField field = getRegisterField("TD_SHORT_MSG");
        // The byte is sign-extended when it widens to int, so (byte)0xF0 is passed to setValue as
        // -16.
        field.setValue(value);
    }
}
