/*
 * Describes one read-only 8-bit key identifier register at an address the caller chooses, and
 * returns its content as an int. The static factory fixes the name, description, access rights and
 * size, so callers supply only the command object and the address.
 */
package com.st.st25sdk.type5.st25tv;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

public class ST25TVRegisterKeyId extends STType5Register {

    /**
     * Unlike the other register classes here, no parameter address is passed to the superclass, so
     * the single address given is used as the register address.
     */
    public static ST25TVRegisterKeyId newInstance(Iso15693CustomCommand customCommand, int address) {
        String registerName = "KeyId";
        String registerContentDescription = "Bits [7:0] : Key Id";
        ST25TVRegisterKeyId.RegisterAccessRights registerAccessRights = ST25TVRegisterKeyId.RegisterAccessRights.REGISTER_READ_ONLY;
        ST25TVRegisterKeyId.RegisterDataSize registerDataSize = ST25TVRegisterKeyId.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

        return new ST25TVRegisterKeyId(customCommand, address, registerName,
                registerContentDescription, registerAccessRights, registerDataSize);
    }

    public ST25TVRegisterKeyId(Iso15693CustomCommand customCommand, int registerAddress,
                                String registerName, String registerContentDescription,
                                STRegister.RegisterAccessRights registerAccessRights, STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);
    }

    /**
     * Returns the whole register value because this register defines no separate fields, and any
     * STException raised by the read propagates to the caller.
     */
    public int getKeyId() throws STException {
        return getRegisterValue();
    }

}
