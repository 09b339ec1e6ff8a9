/*
 * Models the 8-bit ANDEF enable register at address 0x04, parameter 0x00, where bit 0 switches the
 * augmented NDEF feature and bits 1 to 7 are reserved. It shares address 0x04 with the
 * configuration and separator registers, which use parameters 0x01 and 0x02, so only the parameter
 * address tells them apart. The constructor registers the two fields, and the boolean accessors go
 * through ANDEF_EN by name.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterAndefEnable extends STType5Register {

    public static ST25TVCRegisterAndefEnable newInstance(Iso15693CustomCommand customCommand) {
        String registerName = "AndefEnable";
        String registerContentDescription = "Bits [7:1] : RFU\nBit [0] : ANDEF_EN\n";
        int registerAddress = 0x04;
        int registerParamAddress = 0x00;
        ST25TVCRegisterAndefEnable.RegisterAccessRights registerAccessRights = ST25TVCRegisterAndefEnable.RegisterAccessRights.REGISTER_READ_WRITE;
        ST25TVCRegisterAndefEnable.RegisterDataSize registerDataSize = ST25TVCRegisterAndefEnable.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

        return new ST25TVCRegisterAndefEnable(customCommand, registerAddress, registerParamAddress, registerName,
                registerContentDescription, registerAccessRights, registerDataSize);
    }

    public ST25TVCRegisterAndefEnable(Iso15693CustomCommand customCommand, int registerAddress,
                                       int registerParamAddress, String registerName, String registerContentDescription,
                                       STRegister.RegisterAccessRights registerAccessRights, STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerParamAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // Masks 0x0001 and 0x00FE cover the eight bits exactly once, and the upper byte of these
        // literals is zero because the register holds only 8 bits.
        createFieldHash(new ArrayList<STRegisterField>() {{

            add(new STRegisterField("ANDEF_EN", "ANDEF enable\n", 0x0001));
            add(new STRegisterField("RFU", "Reserved for Future Use", 0x00FE));

        }});
    }

    /**
     * Returns true only when ANDEF_EN reads exactly 1, and any other value counts as disabled.
     */
    public boolean isAndefEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_EN").getValue();
        return (fieldVal == 1);
    }

    /**
     * Writes 1 for true and 0 for false into ANDEF_EN, and this method does not write the reserved
     * field.
     */
    public void enableAndef(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_EN").setValue(fieldVal);
    }

}
