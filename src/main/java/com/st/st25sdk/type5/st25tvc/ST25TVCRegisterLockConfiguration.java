package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides Lock Configuration for the ST25TVC.
 *
 */
public class ST25TVCRegisterLockConfiguration extends STType5Register {


	public static ST25TVCRegisterLockConfiguration newInstance(Iso15693CustomCommand command){
		String name = "LockConfig";

		String description = "Lock mechanism. It can be set separately for each feature ID";
		int parameterAddress = 0;
		int registerAddress = 255;

		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_WRITE_OTP;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_16_BITS;

		return new ST25TVCRegisterLockConfiguration(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterLockConfiguration(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 createFieldHash(new ArrayList<STRegisterField>() {{
			 add(new STRegisterField("LCK_A1", "1: AREA1 configuration is locked\n", 0x0001));
			 add(new STRegisterField("LCK_A2", "1: AREA2 configuration is locked", 0x0002));
			 add(new STRegisterField("LCK_UTC", "1: UNIQUE TAP CODE configuration is locked\n", 0x0004));
			 add(new STRegisterField("LCK_TD", "1: TAMPER DETECT configuration is locked\n", 0x0008));
			 add(new STRegisterField("LCK_ANDEF", "1: ANDEF configuration is locked\n", 0x0010));
			 add(new STRegisterField("LCK_PRIV", "1: PRIVACY configuration is locked\n", 0x0020));
			 add(new STRegisterField("RFU", "RFU", 0x0040));
			 add(new STRegisterField("RFU", "RFU", 0x0080));
			 add(new STRegisterField("LCK_AFIP", "1: AFI PROTECTION configuration is locked", 0x0100));
			 add(new STRegisterField("RFU", "RFU", 0xFE00));
		}} );
	}

	/**
	 * Check if AFI Protection configuration is locked.
	 *
	 * @return True if locked
	 */
	public boolean isAfiProtectionConfLocked() throws STException{
		boolean isAfiSecConfLocked;

		int fieldValue = this.getRegisterField("LCK_AFIP").getValue();
		isAfiSecConfLocked = (fieldValue == 0x01);

		return  isAfiSecConfLocked;
	}

	/**
	 * Lock AFI Protection configuration.
	 *
	 */
	public void lockAfiProtectionConf() throws STException {
		int fieldValue = 0x01;

		this.getRegisterField("LCK_AFIP").setOtpValue(fieldValue);
	}

	/**
	 * Check if Privacy configuration is locked.
	 *
	 * @return  True if locked
	 */
	public boolean isPrivConfLocked() throws STException{
		boolean isPrivConfLocked;

		int fieldValue = this.getRegisterField("LCK_PRIV").getValue();
		isPrivConfLocked = (fieldValue == 0x01);

		return  isPrivConfLocked;
	}

	/**
	 * Lock Privacy configuration.
	 *
	 */
	public void lockPrivConf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_PRIV").setOtpValue(fieldValue);

	}

	/**
	 * Check if ANDEF configuration is locked.
	 *
	 * @return True if locked
	 */
	public boolean isAndefConfLocked() throws STException{
		boolean isAndefConfLocked;

		int fieldValue = this.getRegisterField("LCK_ANDEF").getValue();
		isAndefConfLocked = (fieldValue == 0x01);

		return isAndefConfLocked;
	}

	/**
	 * Lock ANDEF configuration.
	 *
	 */
	public void lockAndefConf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_ANDEF").setOtpValue(fieldValue);
	}

	/**
	 * Check if TD configuration is locked.
	 *
	 * @return  True if locked
	 */
	public boolean isTdConfLocked() throws STException{
		boolean isTdConfLocked;

		int fieldValue = this.getRegisterField("LCK_TD").getValue();
		isTdConfLocked = (fieldValue == 0x01);

		return isTdConfLocked;
	}

	/**
	 * Lock TD configuration.
	 *
	 */
	public void lockTdConf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_TD").setOtpValue(fieldValue);
	}

	/**
	 * Check if Unique Tap Code configuration is locked.
	 *
	 * @return True if locked
	 */
	public boolean isUniqueTapCodeConfLocked() throws STException{
		boolean isUniqueTapCodeConfLocked;

		int fieldValue = this.getRegisterField("LCK_UTC").getValue();
		isUniqueTapCodeConfLocked = (fieldValue == 0x01);

		return isUniqueTapCodeConfLocked;
	}

	/**
	 * Lock Unique Tap Code configuration.
	 *
	 */
	public void lockUniqueTapCodeConf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_UTC").setOtpValue(fieldValue);
	}

	/**
	 * Check if Area2 configuration is locked.
	 *
	 * @return True if locked
	 */
	public boolean isArea2ConfLocked() throws STException{
		boolean isArea2ConfLocked;

		int fieldValue = this.getRegisterField("LCK_A2").getValue();
		isArea2ConfLocked = (fieldValue == 0x01);

		return  isArea2ConfLocked;
	}

	/**
	 * Lock Area2 configuration.
	 *
	 */
	public void lockArea2Conf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_A2").setOtpValue(fieldValue);
	}

	/**
	 * Check if Area1 configuration is locked.
	 *
	 * @return True if locked
	 */
	public boolean isArea1ConfLocked() throws STException{
		boolean isArea1ConfLocked;

		int fieldValue = this.getRegisterField("LCK_A1").getValue();
		isArea1ConfLocked = (fieldValue == 0x01);

		return  isArea1ConfLocked;
	}

	/**
	 * Lock Area1 configuration.
	 *
	 */
	public void lockArea1Conf() throws STException{
		int fieldValue = 0x01;

		this.getRegisterField("LCK_A1").setOtpValue(fieldValue);
	}

}
