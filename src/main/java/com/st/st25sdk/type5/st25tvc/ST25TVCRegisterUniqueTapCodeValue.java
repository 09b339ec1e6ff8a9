/*
 * Exposes the read-only 24-bit Unique Tap Code register, at parameter address 0x01 of register
 * 0x02. The factory fixes the addresses and the description, and the constructor declares one UTC
 * field over all 24 bits. The single getter returns the value, and there is no setter, in line
 * with REGISTER_READ_ONLY.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * This class implements the register holding the Unique Tap Code value.
 */
@SuppressWarnings("serial")
public class ST25TVCRegisterUniqueTapCodeValue extends STType5Register {

    public static ST25TVCRegisterUniqueTapCodeValue newInstance(Iso15693CustomCommand customCommands) {
        String description = "Bits [23:0] : UTC\n";

        return new ST25TVCRegisterUniqueTapCodeValue(customCommands,
                0x02, 0x01,
                "UniqueTapCodeValue",
                description,
                RegisterAccessRights.REGISTER_READ_ONLY,
                RegisterDataSize.REGISTER_DATA_ON_24_BITS);
    }

    public ST25TVCRegisterUniqueTapCodeValue(Iso15693CustomCommand customCommands,
                                               int register_address,
                                               int register_parameters_address,
                                               String name, String description,
                                               RegisterAccessRights accessRights,
                                               RegisterDataSize dataSize) {
        super(customCommands, register_address, register_parameters_address, name, description, accessRights, dataSize);
        createFieldHash(new ArrayList<STRegisterField>() {{
            // Mask 0xFFFFFF equals the full register width, so the UTC field and the register
            // value are the same number.
            add(new STRegisterField("UTC", "Unique Tap Code value\n", 0xFFFFFF));
        }});
    }

    /**
     * Get the Unique Tap Code value
     *
     * @return the Unique Tap Code value
     *
     * @throws STException
     */
    public int getUniqueTapCodeValue()
            throws STException
    {
        // Reads the whole register instead of the UTC field by name; because the field spans all
        // 24 bits the result is the same, from 0 to 16777215 as a non-negative int.
        return getRegisterValue();
    }
}
