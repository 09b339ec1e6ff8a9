/*
 * Models the 16-bit read-write TD_SEAL_MSG register, at parameter address 0x01 of register 0x03,
 * as one field over all sixteen bits. The factory fixes addresses and description, and the
 * constructor declares the field. The int getter and setter reach that field by the name
 * "TD_SEAL_MSG".
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectSealMsgConfiguration extends STType5Register {
    public static ST25TVCRegisterTamperDetectSealMsgConfiguration newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [15:0] : TD_SEAL_MSG\n";

        return new ST25TVCRegisterTamperDetectSealMsgConfiguration(customCommands,
                0x03, 0x01,
                "TamperDetectSealMsg",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectSealMsgConfiguration(Iso15693CustomCommand customCommands,
                                                    int register_address,
                                                    int register_parameters_address,
                                                    String name, String description,
                                                    RegisterAccessRights accessRights,
                                                    RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            // Mask 0xFFFF equals the 16-bit register width, so field value and register value are
            // the same number.
            add(new STRegisterField("TD_SEAL_MSG", "TD_SEAL_MSG\n", 0xFFFF));
        }});
    }


    public int getTdSealMsg() throws STException {
        STRegisterField field = getRegisterField("TD_SEAL_MSG");
        // Returned as int, so values from 0 to 65535 keep their sign.
        return field.getValue();
    }

    public void setTdSealMsg(int value) throws STException {
        STRegisterField field = getRegisterField("TD_SEAL_MSG");
        // Only the low 16 bits are kept, so for example 0x1ABCD is written as 0xABCD and -2 as
        // 0xFFFE.
        field.setValue(value & 0xFFFF);
    }
}
