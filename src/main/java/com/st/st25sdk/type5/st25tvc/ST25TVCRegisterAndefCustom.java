/*
 * Models one 32-bit half of the ANDEF custom data, stored under register address 0x04 with a
 * parameter address chosen by the caller. A single CUSTOM field spans all 32 bits, and the
 * accessors pass an int straight through to it.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterAndefCustom extends STType5Register {

    /**
     * The address argument becomes the parameter address while the register address stays fixed at
     * 0x04. An address of 4 produces the name AndefCustomMsgMsb with a _MSB description, and any
     * other address, such as 3, produces the Lsb variant.
     */
    public static ST25TVCRegisterAndefCustom newInstance(Iso15693CustomCommand customCommand, int address) {
        String registerName = "AndefCustomMsg";
        String registerContentDescription = "Bits [31:0] : CUSTOM";
        ST25TVCRegisterAndefCustom.RegisterAccessRights registerAccessRights = ST25TVCRegisterAndefCustom.RegisterAccessRights.REGISTER_READ_WRITE;
        ST25TVCRegisterAndefCustom.RegisterDataSize registerDataSize = ST25TVCRegisterAndefCustom.RegisterDataSize.REGISTER_DATA_ON_32_BITS;

        if (address == 4) {
            registerName += "Msb";
            registerContentDescription += "_MSB\n";
        } else {
            registerName += "Lsb";
            registerContentDescription += "_LSB\n";
        }

        return new ST25TVCRegisterAndefCustom(customCommand, 0x04, address, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);
    }

    public ST25TVCRegisterAndefCustom(Iso15693CustomCommand customCommand, int registerAddress,
                                       int registerParamAddress, String registerName, String registerContentDescription,
                                       STRegister.RegisterAccessRights registerAccessRights, STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerParamAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        createFieldHash(new ArrayList<STRegisterField>() {{

            // As an int literal, 0xFFFFFFFF is -1, so this mask selects every bit of the 32-bit
            // value.
            add(new STRegisterField("CUSTOM", "CUSTOM\n", 0xFFFFFFFF));

        }});
    }

    /**
     * All 32 bits of the int are used, so a negative int is a valid value with its top bit set.
     */
    public void setAndefCustMsg(int andefCustMsg) throws STException {
        getRegisterField("CUSTOM").setValue(andefCustMsg);
    }

    public int getAndefCustMsg() throws STException {
        return getRegisterField("CUSTOM").getValue();
    }

}
