/*
 * Exposes the read-only, single-byte key identifier register at register address 6 of an ST25TVC
 * tag. The factory fixes its addresses and access rights, and getKeyId reads the whole byte.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides Key ID for the ST25TVC.
 *
 */
public class ST25TVCRegisterKeyId extends STType5Register {


	public static ST25TVCRegisterKeyId newInstance(Iso15693CustomCommand command){
		String name = "KeyID";

		String description = "Bit [7:0] : Key Id";
		int parameterAddress = 0;
		int registerAddress = 6;

		// With read-only access the class offers only a getter, and no setter is defined here.
		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_ONLY;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

		return new ST25TVCRegisterKeyId(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterKeyId(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 createFieldHash(new ArrayList<STRegisterField>() {{
			 // One 0xFF field covers the full byte, so KID equals the raw register value.
			 add(new STRegisterField("KID", "Signature Key ID\n", 0xFF));
			}} );
	}

	/**
	 * Read KID from the register on the NFC tag.
	 */
	public byte getKeyId() throws STException{

		int regValue = this.getRegisterValue();

		// The cast to byte keeps the low eight bits, so a KID of 0x80 or more comes back negative;
		// for example, 0xF0 is returned as -16.
		return (byte)regValue;
	}

}
