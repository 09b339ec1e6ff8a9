package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;
import java.util.List;

/**
 * Kill register
 */
public class ST25TVHighDensityRegisterKill extends STType5Register {

    public enum ST25TVRegisterKillControl {
        KILL_ERROR,
        KILL_MUTE,
        RFU
    }

    public static final byte KILL_ERROR_BIT_MASK = 0x01;
    public static final byte KILL_MUTE_BIT_MASK = 0x02;
    public static final byte RFU_BIT_MASK = (byte) 0xFC;

    /**
     * Create the STType5Register 'KILL'
     * @param customCommands    to be used to call register methods
     * @return the STType5Register instance
     */
    public static ST25TVHighDensityRegisterKill newInstance(final Iso15693CustomCommand customCommands) {
        return new ST25TVHighDensityRegisterKill(customCommands, 3,
                "KILL", "RF interface state after power on", STRegister.RegisterAccessRights.REGISTER_READ_WRITE,
                STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    /**
     * Create the STType5Register 'KILL'
     * @param customCommands    to be used to call register methods
     * @param symbol            to be used to access the register
     * @return the STType5Register instance
     */
    public static ST25TVHighDensityRegisterKill newInstance(final Iso15693CustomCommand customCommands, String symbol) {
        return new ST25TVHighDensityRegisterKill(customCommands, 3,
                symbol, "Kill mode, RF interface state after power on", STRegister.RegisterAccessRights.REGISTER_READ_WRITE,
                STRegister.RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    /**
     * Constructor of the ST Type 5 register
     *
     * @param customCommands          custom commands to use to call register methods
     * @param registerAddress         the address of the register
     * @param registerName            the name of the register
     * @param registerContentDescription the human readable description of the register
     * @param registerAccessRights    the access rights related to the register
     * @param registerDataSize        the data size of the register
     */
    public ST25TVHighDensityRegisterKill(final Iso15693CustomCommand customCommands, final int registerAddress,
                            final String registerName, final String registerContentDescription,
                            final RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {


        super(customCommands, registerAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        List<STRegisterField> tmpRegisterFields = new ArrayList<>();
        tmpRegisterFields.add(new STRegisterField(ST25TVRegisterKillControl.KILL_ERROR.toString(),
                "0: RF commands executed\n1: Tag is killed but still answers commands with error 0Fh\n",
                KILL_ERROR_BIT_MASK));
        tmpRegisterFields.add(new STRegisterField(ST25TVRegisterKillControl.KILL_MUTE.toString(),
                "0: RF communication enabled\n1: Tag is killed and does not answer any command\n",
                KILL_MUTE_BIT_MASK));
        tmpRegisterFields.add(new STRegisterField(ST25TVRegisterKillControl.RFU.toString(),
                "RFU\n",
                RFU_BIT_MASK));

        createFieldHash(tmpRegisterFields);
    }

    @Deprecated
    public boolean isRFMngtFieldEnabled(ST25TVRegisterKillControl field) throws STException {
        return isKillFieldEnabled( field );
    }

    public boolean isKillFieldEnabled(ST25TVRegisterKillControl field) throws STException {
        STRegisterField registerField = getRegisterField(field.toString());
        return registerField.getValue() != 0;
    }

    @Deprecated
    public void setRFMngt(ST25TVRegisterKillControl field, boolean enable) throws STException {
        setKill(field, enable);
    }

    public void setKill(ST25TVRegisterKillControl field, boolean enable) throws STException {
        STRegisterField registerField = getRegisterField(field.toString());
        registerField.setValue(enable ? 1 : 0);
    }
}
