/*
 * Models the 16-bit read-write TD_UNSEAL_MSG register, at parameter address 0x02 of register 0x03,
 * as one field over all sixteen bits. The factory fixes the addresses and the description, and the
 * constructor declares the field. The int getter and setter both reach it through getRegisterField
 * with the name "TD_UNSEAL_MSG".
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class represents the register that configures the tamper detection Unseal message.
 */
@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectUnsealMsgConfiguration extends STType5Register {

    public static ST25TVCRegisterTamperDetectUnsealMsgConfiguration newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [15:0] : TD_UNSEAL_MSG\n";

        return new ST25TVCRegisterTamperDetectUnsealMsgConfiguration(customCommands,
                0x03, 0x02,
                "TamperDetectUnsealMsg",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectUnsealMsgConfiguration(Iso15693CustomCommand customCommands,
                                                      int register_address,
                                                      int register_parameters_address,
                                                      String name, String description,
                                                      RegisterAccessRights accessRights,
                                                      RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            // Mask 0xFFFF matches the 16-bit data size, so the field is the whole register.
            add(new STRegisterField("TD_UNSEAL_MSG", "TD_UNSEAL_MSG\n", 0xFFFF));
        }});
    }


    public int getTdUnsealMsg() throws STException {
        STRegisterField field = getRegisterField("TD_UNSEAL_MSG");
        // Returned as int, so the value stays in 0 to 65535 without a sign change.
        return field.getValue();
    }

    public void setTdUnsealMsg(int value) throws STException {
        STRegisterField field = getRegisterField("TD_UNSEAL_MSG");
        // Masking drops everything above bit 15, so 0x10001 is written as 0x0001 and -1 as 0xFFFF.
        field.setValue(value & 0xFFFF);
    }
}
