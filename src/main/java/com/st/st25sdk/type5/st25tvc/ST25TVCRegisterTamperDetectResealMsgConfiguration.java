/*
 * Models the 16-bit read-write TD_RESEAL_MSG register, at parameter address 0x03 of register 0x03,
 * as a single field over all sixteen bits. The factory fixes addresses and description, and the
 * constructor declares the field. The int getter and setter both look that field up by the name
 * "TD_RESEAL_MSG".
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectResealMsgConfiguration extends STType5Register {
    public static ST25TVCRegisterTamperDetectResealMsgConfiguration newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [15:0] : TD_RESEAL_MSG\n";

        return new ST25TVCRegisterTamperDetectResealMsgConfiguration(customCommands,
                0x03, 0x03,
                "TamperDetectResealMsg",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectResealMsgConfiguration(Iso15693CustomCommand customCommands,
                                                    int register_address,
                                                    int register_parameters_address,
                                                    String name, String description,
                                                    RegisterAccessRights accessRights,
                                                    RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            // The 0xFFFF mask matches REGISTER_DATA_ON_16_BITS, so the field is the whole
            // register.
            add(new STRegisterField("TD_RESEAL_MSG", "TD_RESEAL_MSG\n", 0xFFFF));
        }});
    }


    public int getTdResealMsg() throws STException {
        STRegisterField field = getRegisterField("TD_RESEAL_MSG");
        // Returned as an int, so the full range 0 to 65535 comes back without the sign change seen
        // in the byte getters of the 8-bit message registers.
        return field.getValue();
    }

    public void setTdResealMsg(int value) throws STException {
        STRegisterField field = getRegisterField("TD_RESEAL_MSG");
        // Masking keeps only the low 16 bits, so for example 0x12345 is stored as 0x2345 and -1 as
        // 0xFFFF.
        field.setValue(value & 0xFFFF);
    }
}
