/*
 * Models the 8-bit ANDEF separator register at address 0x04, parameter 0x02, which holds one
 * separator byte in a single ANDEF_SEP field. The setter and getter convert between Java's signed
 * byte and the int that the field works with.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterAndefSeparatorConfiguration extends STType5Register {

    public static ST25TVCRegisterAndefSeparatorConfiguration newInstance(Iso15693CustomCommand customCommand) {
        String registerName = "AndefSeparator";
        String registerContentDescription = "Bits [7:0] : ANDEF_SEP\n";
        int registerAddress = 0x04;
        int registerParamAddress = 0x02;
        ST25TVCRegisterAndefSeparatorConfiguration.RegisterAccessRights registerAccessRights = ST25TVCRegisterAndefSeparatorConfiguration.RegisterAccessRights.REGISTER_READ_WRITE;
        ST25TVCRegisterAndefSeparatorConfiguration.RegisterDataSize registerDataSize = ST25TVCRegisterAndefSeparatorConfiguration.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

        return new ST25TVCRegisterAndefSeparatorConfiguration(customCommand, registerAddress, registerParamAddress, registerName,
                registerContentDescription, registerAccessRights, registerDataSize);
    }

    public ST25TVCRegisterAndefSeparatorConfiguration(Iso15693CustomCommand customCommand, int registerAddress,
                                                       int registerParamAddress, String registerName, String registerContentDescription,
                                                       STRegister.RegisterAccessRights registerAccessRights, STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerParamAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        createFieldHash(new ArrayList<STRegisterField>() {{

            // The mask 0x00FF covers the whole byte, so this field spans the entire register.
            add(new STRegisterField("ANDEF_SEP", "Separator\n", 0x00FF));

        }});
    }

    /**
     * Widening the byte sign-extends it, so a separator of 0x80 is passed to the field as -128
     * rather than 128.
     */
    public void setAndefSeparator(byte separator) throws STException {
        getRegisterField("ANDEF_SEP").setValue((int)separator);
    }

    /**
     * The int field value is narrowed to a byte, which keeps only its lowest eight bits, so 128
     * comes back as -128.
     */
    public byte getAndefSeparator() throws STException {
        return (byte)getRegisterField("ANDEF_SEP").getValue();
    }

}
