package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides protection for writing
 * into Area 2 for the ST25TVC.
 *
 */
public class ST25TVCRegisterArea2Protection extends STType5Register {


	public static ST25TVCRegisterArea2Protection newInstance(Iso15693CustomCommand command){
		String name = "Area2Protection";

		String description = "Bits [7:2] : RFU\nBits [1:0] : Area 2 access rights\n";
		int parameterAddress = 0;
		int registerAddress = 1;

		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_WRITE;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

		return new ST25TVCRegisterArea2Protection(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterArea2Protection(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 createFieldHash(new ArrayList<STRegisterField>() {{
			 add(new STRegisterField("RW_PROTECTION_A2", "Area 2 access rights\n", 0x03));
			 add(new STRegisterField("RFU", "Reserved for Future Use", 0xFC));
			}} );
	}

	/**
	 * Read area2 read write protection from the register on the NFC tag.
	 */
	public TagHelper.ReadWriteProtection getArea2ReadWriteProtection() throws STException{
		int fieldValue = this.getRegisterField("RW_PROTECTION_A2").getValue();

		return getAreaSecurityStatus(fieldValue);

	}

	/**
	 * Write area2 read write protection to the register on the NFC tag.
	 */
	public void setArea2ReadWriteProtection(TagHelper.ReadWriteProtection area2ReadWriteProtection) throws STException {
		int rawValue = getRawValue(area2ReadWriteProtection);

		getRegisterField("RW_PROTECTION_A2").setValue(rawValue);
	}


	/**
	 * Gets the raw value that corresponds
	 * to the AreaSecurityStatus
	 *
	 * @param securityStatus The security status to be transformed
	 * @throws STException
	 */
	private int getRawValue(TagHelper.ReadWriteProtection securityStatus) throws STException {
		int retVal = 0;

	    switch(securityStatus){

	    case READABLE_AND_WRITABLE:
	    	retVal = 0x00;
	    	break;

	    case READABLE_AND_WRITE_PROTECTED_BY_PWD:
	    	retVal = 0x01;
	    	break;

	    case READ_AND_WRITE_PROTECTED_BY_PWD:
	    	retVal = 0x02;
	    	break;

	    case READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE:
	    	retVal = 0x03;
	    	break;

	    default:
	    	throw new STException(STException.STExceptionCode.BAD_PARAMETER);
	    }


		return retVal;
	} // end of method getRawValue

	/**
	 * Gets the security status flags.
	 * This functions transforms a raw value to the corresponding
	 * Security Status value.
	 *
	 * @param rawValue The raw value
	 */
	private TagHelper.ReadWriteProtection getAreaSecurityStatus(int rawValue) {

		TagHelper.ReadWriteProtection retVal = TagHelper.ReadWriteProtection.READABLE_AND_WRITABLE;

		switch(rawValue) {

			case 0:
				retVal = TagHelper.ReadWriteProtection.READABLE_AND_WRITABLE;
				break;

			case 1:
				retVal = TagHelper.ReadWriteProtection.READABLE_AND_WRITE_PROTECTED_BY_PWD;
				break;

			case 2:
				retVal = TagHelper.ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD;
				break;

			case 3:
				retVal = TagHelper.ReadWriteProtection.READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE;
				break;
		}

		return retVal;
	} // end of method getAreaSecurityStatus
}
