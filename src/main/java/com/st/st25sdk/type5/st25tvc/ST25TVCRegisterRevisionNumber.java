/*
 * Represents the read-only IC revision number register at register address 254 of an ST25TVC tag.
 * The factory fixes its addresses and one-byte size, and getRevisionNumber returns the whole
 * register value.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides Revision Number for the ST25TVC.
 *
 */
public class ST25TVCRegisterRevisionNumber extends STType5Register {


	public static ST25TVCRegisterRevisionNumber newInstance(Iso15693CustomCommand command){
		String name = "RevNumber";

		String description = "IC Revision Number";
		int parameterAddress = 0;
		int registerAddress = 254;

		// Because the register is read-only, the class defines only a getter and nothing here
		// writes to it.
		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_ONLY;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

		return new ST25TVCRegisterRevisionNumber(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterRevisionNumber(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 createFieldHash(new ArrayList<STRegisterField>() {{
			 // A single 0xFF field covers the full byte, so REV and the register value are the
			 // same number.
			 add(new STRegisterField("REV", "REV\n", 0xFF));
		}} );
	}

	/**
	 * Read Revision Number from the NFC tag.
	 */
	public int getRevisionNumber() throws STException{
		// Unlike the byte getters of the other registers here, this returns the int unchanged,
		// with no narrowing cast and so no negative results for values above 127.
		return this.getRegisterValue();
	}

}
