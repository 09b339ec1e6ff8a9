package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RegisterInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5PasswordInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class implementing specific ST25TV-P features.
 */
public class ST25TVPTag extends ST25DVTag implements STType5PasswordInterface, MultiAreaInterface, RegisterInterface {

    /**
     * Kill mode
     */
    public enum KillMode {
        KILL_ERROR,
        KILL_MUTE
    }

    /** Number of the Password to modify configuration */
    public static final int ST25TVP_CONFIGURATION_PASSWORD_ID = 0x00;
    /** Number of the Password to update security session */
    public static final int ST25TVP_PASSWORD_1 = 0x01;
    /** Number of the Password to update security session */
    public static final int ST25TVP_PASSWORD_2 = 0x02;
    /** Number of the Password to update security session */
    public static final int ST25TVP_PASSWORD_3 = 0x03;

    //Map of "Static" accessible registers (EEPROM-based registers)
    //  They are specific to the ST25TV tag family
    private TreeMap<Integer, STRegister> mST25TVPRegisterMap;
    //Map of "Dynamic" accessible registers (volatile registers)
    //  They are specific to the ST25TV tag family
    private TreeMap<Integer, STRegister> mST25TVDynRegisterMap;

    /**
     * Constructor - Instantiate ST25TV object using the {@link ST25DVTag} parent class.
     *
     * @param itf
     * @param uid
     * @throws STException
     */
    public ST25TVPTag(RFReaderInterface itf, byte[] uid) throws STException {
        super(itf, uid, false);
        mName = "ST25TV-P";

        //Initialize register lists
        //  Initialize "static" (ie EEPROM) registers
        mST25TVPRegisterMap = new TreeMap<>();
        initTvPStaticRegisters(mIso15693CustomCommand);
        //  Initialize "dynamic" (ie volatile) registers - RegisterEH_CTRL only
        mST25TVDynRegisterMap = new TreeMap<>();
        initTvDynamicRegisters(mIso15693CustomCommand);

        //Initialize Areas
        initAreaList();
    }

    /** Instantiate all tag's register handlers */
    private void initTvPStaticRegisters(Iso15693CustomCommand customCmd) {
        // GPO
        mRegisterGpo = ST25DVRegisterGpo.newInstance(customCmd);
        // IT Time
        mRegisterItTime = ST25DVRegisterITTime.newInstance(customCmd);
        // EH Mode
        mRegisterEhMode = ST25DVRegisterEh.newInstance(customCmd);
        // RF Mgt
        mRegisterRfMgt = ST25DVRegisterRfMgt.newInstance(customCmd);
        // EndAI
        mRegisterEndArea1 = ST25DVRegisterEndAi.newInstance(customCmd, 1);
        mRegisterEndArea1.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // Refresh the Security area cache
                mRegisterEndArea1.invalidateCache();
                initAreaList();
            }
        });
        mRegisterEndArea2 = ST25DVRegisterEndAi.newInstance(customCmd, 2);
        mRegisterEndArea2.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // Refresh the Security area cache
                mRegisterEndArea2.invalidateCache();
                initAreaList();
            }
        });
        mRegisterEndArea3 = ST25DVRegisterEndAi.newInstance(customCmd, 3);
        mRegisterEndArea3.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // Refresh the Security area cache
                mRegisterEndArea3.invalidateCache();
                initAreaList();
            }
        });
        // RfAreaXSS
        mRegisterRFA1SS = ST25DVRegisterRfAiSS.newInstance(customCmd, 1);
        mRegisterRFA2SS = ST25DVRegisterRfAiSS.newInstance(customCmd, 2);
        mRegisterRFA3SS = ST25DVRegisterRfAiSS.newInstance(customCmd, 3);
        mRegisterRFA4SS = ST25DVRegisterRfAiSS.newInstance(customCmd, 4);
        // LockCfg
        mRegisterLockCfg = ST25DVRegisterLockCfg.newInstance(customCmd);

        //note: the address acts as a 'Key' to retrieve the register data
        // "Static" registers, mapped in EEPROM
        mST25TVPRegisterMap.put(0x0000, mRegisterGpo);
        mST25TVPRegisterMap.put(0x0001, mRegisterItTime);
        mST25TVPRegisterMap.put(0x0002, mRegisterEhMode);
        mST25TVPRegisterMap.put(0x0003, mRegisterRfMgt);
        mST25TVPRegisterMap.put(0x0004, mRegisterRFA1SS);
        mST25TVPRegisterMap.put(0x0005, mRegisterEndArea1);
        mST25TVPRegisterMap.put(0x0006, mRegisterRFA2SS);
        mST25TVPRegisterMap.put(0x0007, mRegisterEndArea2);
        mST25TVPRegisterMap.put(0x0008, mRegisterRFA3SS);
        mST25TVPRegisterMap.put(0x0009, mRegisterEndArea3);
        mST25TVPRegisterMap.put(0x000A, mRegisterRFA4SS);
        mST25TVPRegisterMap.put(0x000F, mRegisterLockCfg);

        //Add All those register in the cache
        for (Map.Entry<Integer, STRegister> entry : mST25TVPRegisterMap.entrySet()) {
            mCache.add(entry.getValue());
        }

    }

    /** Initialize only one "volatile" register */
    private void initTvDynamicRegisters(Iso15693CustomCommand customCmd) {
        // Dynamic EH Ctrl
        mDynamicRegisterEhCtrl = ST25DVDynRegisterEh.newInstance(customCmd);

        //note: the address acts as a 'Key' to retrieve the register data
        mST25TVDynRegisterMap.put(0x0002, mDynamicRegisterEhCtrl);

        //Add All those register in the cache
        for (Map.Entry<Integer, STRegister> entry : mST25TVDynRegisterMap.entrySet()) {
            mCache.add(entry.getValue());
        }
    }

    /**
     * Check if the password ID is valid
     *
     * @param passwordNumber password ID
     * @return true if password ID is valid, false otherwise
     */
    private boolean isPasswordNumberValid(int passwordNumber) {
        return (passwordNumber >= 0 && passwordNumber <= 3); //Available PasswordID=[0..3]
    }

    @Override
    public int getPasswordLength(int passwordNumber) throws STException {
        if( !isPasswordNumberValid(passwordNumber) ) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return 64; //64-bits pwd length
    }

    //NOT_SUPPORTED features on ST25TV-P // START
    @Override
    public boolean isVccOn() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public void refreshMailboxStatus() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public void refreshMailboxStatus(boolean forceReadFromTag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public void enableMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public void disableMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public void resetMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasHostPutMsg(boolean readFreshFromTag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasRFPutMsg(boolean readFreshFromTag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasHostMissMsg(boolean readFreshFromTag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasRFMissMsg(boolean readFreshFromTag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean isMailboxEnabled(boolean refreshReg, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasHostPutMsg(boolean readFreshFromTag, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasRFPutMsg(boolean readFreshFromTag, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasHostMissMsg(boolean readFreshFromTag, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public boolean hasRFMissMsg(boolean readFreshFromTag, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte writeMailboxMessage(byte[] dataToWrite) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte writeMailboxMessage(int mbAddr, byte[] dataToWrite) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte writeMailboxMessage(int mbAddr, byte[] dataToWrite, byte passwordID) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte[] readMailboxMessage(int mbAddr, int msgLength) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte[] readMailboxMessage(int mbAddr, int msgLength, byte passwordID) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public int readMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte fastWriteMailboxMessage(byte[] data) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    //NOT_SUPPORTED features on ST25TV-P // END

    /**
     * Retrieve the expected password length, for the given AreaNb
     *
     * @param areaNb AreaNb to ask the password length for
     * @return the password length
     * @throws STException
     */
    @Override
    public int getAreaPasswordLength(int areaNb) throws STException {
        if (areaNb >= 1 && areaNb <= 4){
            return (8 * 8); //64-bits pwd length
        }
        throw new STException(STException.STExceptionCode.BAD_PARAMETER);
    }

    //NOT_SUPPORTED features on ST25TV-P // START
    @Override
    public byte fastWriteMailboxMessage(int mbAddr, byte[] dataToWrite) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte fastWriteMailboxMessage(int mbAddr, byte[] dataToWrite, byte passwordID) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte[] fastReadMailboxMessage(int mbAddr, int msgLength) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public byte[] fastReadMailboxMessage(int mbAddr, int msgLength, byte passwordID) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    @Override
    public int fastReadMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    //NOT_SUPPORTED features on ST25TV-P // END

    /* RegisterInterface functions */
    @Override
    public List<STRegister> getRegisterList() {
        return new ArrayList<>(mST25TVPRegisterMap.values());
    }

    @Override
    public List<STRegister> getDynamicRegisterList() {
        return new ArrayList<>(mST25TVDynRegisterMap.values());
    }

    @Override
    public void refreshRegistersStatus() throws STException {
        for (Map.Entry<Integer, STRegister> entry : mST25TVPRegisterMap.entrySet() ) {
            //Invalidate register's cache
            entry.getValue().invalidateCache();
            //Read register data
            entry.getValue().getRegisterValue();
        }
    }

    //NOT_SUPPORTED features on ST25TV-P // START
    @Override
    public void refreshDynamicRegistersStatus() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    //NOT_SUPPORTED features on ST25TV-P // END

    @Override
    public STRegister getRegister(int registerAddress) {
        return mST25TVPRegisterMap.get(registerAddress);
    }

    @Override
    public STRegister getDynamicRegister(int registerAddress) {
        return mST25TVDynRegisterMap.get(registerAddress);
    }

    /**
     * Tag Kill to prevent a host to access the tag (error / sleep cases).
     *
     * @param killTagType - KillMode.KILL_ERROR (RF disable); KillMode.KILL_MUTE (RF sleep)
     * @throws STException
     */
    public void killTag(KillMode killTagType) throws STException {
        switch (killTagType) {
            case KILL_ERROR:
                //Set RF disable
                mRegisterRfMgt.setRFMngt(ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl.RF_DISABLE, true);
                break;
            case KILL_MUTE:
                //Set RF sleep
                mRegisterRfMgt.setRFMngt(ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl.RF_SLEEP, true);
                break;
            default:
                break;
        }
    }

}
