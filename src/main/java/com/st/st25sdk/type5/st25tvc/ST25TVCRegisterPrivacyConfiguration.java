/*
 * Wraps the read/write privacy configuration byte at register address 5 of an ST25TVC tag as named
 * bit fields and offers typed getters and setters for them. The two-bit UNTR_DFT field is
 * translated to and from the untraceable-mode default-setting enum, while the single-bit DIS_INV
 * and DIS_KILL flags map to booleans. Each accessor looks its field up by name through
 * getRegisterField, so the names used in the methods must match those registered in the
 * constructor.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.UntraceableModeInterface;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/**
 * Register that provides Privacy Setting for the ST25TVC.
 *
 */
public class ST25TVCRegisterPrivacyConfiguration extends STType5Register {


	public static ST25TVCRegisterPrivacyConfiguration newInstance(Iso15693CustomCommand command){
		String name = "PrivacyConfig";

		String description = "Defines Privacy behaviour";
		int parameterAddress = 0;
		int registerAddress = 5;

		STRegister.RegisterAccessRights access = STRegister.RegisterAccessRights.REGISTER_READ_WRITE;
		STRegister.RegisterDataSize size = STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS;

		return new ST25TVCRegisterPrivacyConfiguration(command, registerAddress, parameterAddress, name, description, access, size);
	}


	public ST25TVCRegisterPrivacyConfiguration(Iso15693CustomCommand command, int registerAddress, int registerParameterAddress,
				 String name, String description,
				 STRegister.RegisterAccessRights access, STRegister.RegisterDataSize registerDataSize) {

		super(command, registerAddress, registerParameterAddress, name, description, access, registerDataSize);

		 // UNTR_DFT takes bits 1:0, DIS_INV bit 2, DIS_KILL bit 3 and RFU bits 7:4, so the masks
		 // do not overlap and together cover all eight bits.
		 createFieldHash(new ArrayList<STRegisterField>() {{
			 add(new STRegisterField("UNTR_DFT", "Untraceable mode default settings\n", 0x03));
			 add(new STRegisterField("DIS_INV", "0: Untraceable but responds to Inventory commands with a generic ID\n1: Disable the Inventory response of the tag in Untraceable Mode", 0x04));
			 add(new STRegisterField("DIS_KILL", "1: Kill feature is disabled\n", 0x08));
			 add(new STRegisterField("RFU", "Reserved for Future Use", 0xF0));
		}} );
	}

	/**
	 * Check if disabling untraceable inventory is setup.
	 *
	 * @return True if the Inventory response is disabled in untraceable mode.
	 */
	public boolean isUntraceableInventoryDisabled() throws STException{
		boolean isInventoryDisabled;

		int fieldValue = this.getRegisterField("DIS_INV").getValue();
		// The field value is compared with 1, not with its mask 0x04, and any other value reads as
		// false.
		isInventoryDisabled = (fieldValue == 0x01);

		return isInventoryDisabled;
	}

	/**
	 * Modify untraceable inventory response security setup.
	 *
	 */
	public void disableUntraceableInventory(boolean isInventoryResponseDisabled) throws STException{
		// The value starts at 0 so that passing false clears the flag, and true sets it to 1.
		int fieldValue = 0x00;
		if (isInventoryResponseDisabled){
			fieldValue = 0x01;
		}

		this.getRegisterField("DIS_INV").setValue(fieldValue);

	}

	/**
	 * Check if KILL feature is disabled.
	 *
	 * @return True if KILL feature is disabled.
	 */
	public boolean isKillDisabled() throws STException{
		boolean isKillDisable;

		int fieldValue = this.getRegisterField("DIS_KILL").getValue();
		isKillDisable = (fieldValue == 0x01);

		return isKillDisable;
	}

	/**
	 * Modify KILL feature security setup.
	 *
	 */
	public void disableKill(boolean isKillDisabled) throws STException{
		// This uses the same mapping as DIS_INV: false writes 0 and true writes 1.
		int fieldValue = 0x00;
		if (isKillDisabled){
			fieldValue = 0x01;
		}

		this.getRegisterField("DIS_KILL").setValue(fieldValue);
	}

	/**
	 * Get untraceable mode default setting.
	 *
	 * @return UntraceableModeDefaultSettings
	 */
	public UntraceableModeInterface.UntraceableModeDefaultSettings getUntraceableModeDefaultSetting() throws STException{
		int fieldValue;
		UntraceableModeInterface.UntraceableModeDefaultSettings mode;

		fieldValue = this.getRegisterField("UNTR_DFT").getValue();

		// With a two-bit mask the field holds 0 to 3. The default branch folds 0 and any
		// unexpected value into PRIVACY_BY_DEFAULT_DISABLED, so this method never fails on an
		// unknown code.
		switch(fieldValue) {
		case 0x01:
			mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED;
			break;
			
		case 0x02:
			mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED;
			break;
			
		case 0x03:
			mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN;
			break;
			
		case 0x00:
		default:
			mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_DISABLED;
			
		}

		return mode;
	}

	/**
	 * Set untraceable mode default setting.
	 *
	 */
	public void setUntraceableModeDefaultSetting(UntraceableModeInterface.UntraceableModeDefaultSettings mode) throws STException{
		int fieldValue;
	    // A null mode makes the enum switch throw NullPointerException before anything is written.
	    // Any constant not listed falls into the default branch and writes 0, while
	    // PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN, for example, writes 3.
	    switch(mode){

			case PRIVACY_BY_DEFAULT_ENABLED:
				fieldValue = 0x01;
				break;

			case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED:
				fieldValue = 0x02;
				break;

			case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN:
				fieldValue = 0x03;
				break;

			case PRIVACY_BY_DEFAULT_DISABLED:
	    	default:
	    		fieldValue = 0x0;
		}

		this.getRegisterField("UNTR_DFT").setValue(fieldValue);
	}

}
