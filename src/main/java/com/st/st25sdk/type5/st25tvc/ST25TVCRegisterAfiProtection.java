/*
 * Models the 8-bit register at address 0x08, parameter 0x00, whose lowest bit decides whether the
 * WriteAFI and LockAFI commands depend on the AREA1 security session. The constructor splits the
 * byte into named fields, and the boolean accessors read and write the AFI_PROT field by name. The
 * names used in createFieldHash and in the accessors must therefore stay identical.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterAfiProtection extends STType5Register {

    public static ST25TVCRegisterAfiProtection newInstance(Iso15693CustomCommand customCommand) {
        String registerName = "AfiProtection";
        String registerContentDescription = "Protects the WriteAFI and LockAFI commands with the AREA1 security session";
        int registerAddress = 0x08;
        int registerParamAddress = 0x00;
        ST25TVCRegisterAfiProtection.RegisterAccessRights registerAccessRights = ST25TVCRegisterAfiProtection.RegisterAccessRights.REGISTER_READ_WRITE;
        ST25TVCRegisterAfiProtection.RegisterDataSize registerDataSize = ST25TVCRegisterAfiProtection.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

        return new ST25TVCRegisterAfiProtection(customCommand, registerAddress, registerParamAddress, registerName,
                registerContentDescription, registerAccessRights, registerDataSize);
    }

    public ST25TVCRegisterAfiProtection(Iso15693CustomCommand customCommand, int registerAddress,
                                         int registerParamAddress, String registerName, String registerContentDescription,
                                         STRegister.RegisterAccessRights registerAccessRights, STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerParamAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // The masks cover all eight bits without overlap: 0x01 for AFI_PROT and 0xFE for the seven
        // reserved bits above it.
        createFieldHash(new ArrayList<STRegisterField>() {{

            add(new STRegisterField("AFI_PROT", "0: WriteAFI and LockAFI commands are independent from AREA1 security session (default).\r\n" +
                    "1: WriteAFI and LockAFI commands fail when AREA1 security session is closed." , 0x01));

            add(new STRegisterField("RFU", "Reserved for Future Use", 0xFE));

        }});
    }

    /**
     * Returns true only when the field value equals exactly 1, and any other value reads as
     * unprotected.
     */
    public boolean isAfiProtected() throws STException {
        int protectedVal = getRegisterField("AFI_PROT").getValue();
        return (protectedVal == 1);
    }

    /**
     * Maps true to 1 and false to 0 and hands the value to the AFI_PROT field, and this method
     * does not write the reserved field.
     */
    public void setAfiProtected(boolean enable) throws STException {
        int protectedVal;
        if (enable) {
            protectedVal = 1;
        } else {
            protectedVal = 0;
        }
        getRegisterField("AFI_PROT").setValue(protectedVal);
    }

}
