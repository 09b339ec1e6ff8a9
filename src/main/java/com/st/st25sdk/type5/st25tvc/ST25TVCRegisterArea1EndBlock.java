/*
 * Models the single-byte, read/write Area 1 end-block register of an ST25TVC tag. The factory
 * fixes its addresses, and the whole byte is read or written through the inherited register-value
 * accessors.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides Area 1 End Block Address for ST25TVC.
 *
 */
public class ST25TVCRegisterArea1EndBlock extends STType5Register {


	public static ST25TVCRegisterArea1EndBlock newInstance(Iso15693CustomCommand command){
		String name = "Area1End";

		String description = "Bits [7:0] : END_A1\n";
		// Register address 0 is also used by the Area 1 protection register, which has parameter
		// address 0, so parameter address 1 is what tells the two apart.
		int parameterAddress = 1;
		int registerAddress = 0;

		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_WRITE;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

		return new ST25TVCRegisterArea1EndBlock(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterArea1EndBlock(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 createFieldHash(new ArrayList<STRegisterField>() {{
			 // The mask 0xFF spans all eight bits, so END_A1 and the raw register value are the
			 // same number.
			 add(new STRegisterField("END_A1", "Area1 End Address\n", 0xFF));
			}} );
	}

	/**
	 * Read area1 end address from the register on the NFC tag.
	 */
	public byte getEndArea1() throws STException{
				
		int regValue = this.getRegisterValue();
		
		// The narrowing cast keeps the low eight bits and turns values above 127 negative; for
		// example, 200 comes back as -56.
		return (byte)regValue;
	}

	/**
	 * Write area1 end address to the register on the NFC tag.
	 */
	public void setEndArea1(byte endArea1Address) throws STException{

		this.setRegisterValue(endArea1Address);
	}

}
