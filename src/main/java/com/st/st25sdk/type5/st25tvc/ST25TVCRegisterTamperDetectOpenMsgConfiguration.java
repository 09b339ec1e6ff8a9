/*
 * Models the 8-bit read-write TD_OPEN_MSG register, at parameter address 0x05 of register 0x03, as
 * one field spanning the whole byte. The factory supplies addresses, name and description, and the
 * constructor registers the field under its name. The getter and setter reach the field through
 * getRegisterField using that same name.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class represents the register that configures the tamper detection Open state message.
 */
@SuppressWarnings("serial")
public class ST25TVCRegisterTamperDetectOpenMsgConfiguration extends STType5Register {

    public static ST25TVCRegisterTamperDetectOpenMsgConfiguration newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [7:0] : TD_OPEN_MSG\n";

        return new ST25TVCRegisterTamperDetectOpenMsgConfiguration(customCommands,
                0x03, 0x05,
                "TamperDetectOpenMsg",
                description,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    public ST25TVCRegisterTamperDetectOpenMsgConfiguration(Iso15693CustomCommand customCommands,
                                                    int register_address,
                                                    int register_parameters_address,
                                                    String name, String description,
                                                    RegisterAccessRights accessRights,
                                                    RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                // Mask 0x00FF covers all eight bits, so the field and the register hold the same
                // value.
                add(new STRegisterField("TD_OPEN_MSG", "TD_OPEN_MSG\n", 0x00FF));
            }
        });
    }

    public byte getTdOpenMsg() throws STException {
        STRegisterField field = getRegisterField("TD_OPEN_MSG");
        // The cast to byte turns values above 127 negative, for example 0xC8 comes back as -56;
        // mask the result with 0xFF to get 0 to 255.
        return (byte)(field.getValue());
    }

    public void setTdOpenMsg(byte value) throws STException {
        STRegisterField field = getRegisterField("TD_OPEN_MSG");
        // The byte widens to int with its sign, so for example (byte)0x80 reaches setValue as
        // -128.
        field.setValue(value);
    }
}
