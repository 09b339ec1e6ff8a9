package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RegisterInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5PasswordInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Dynamic NFC tag with configuration registers, dynamic registers, up to four memory areas, a GPO
 * and a 256-byte mailbox shared between the RF side and the host (I2C) side.
 */
public class ST25DVTag extends NFCTag implements STType5PasswordInterface, MultiAreaInterface, RegisterInterface {

    /**
     * ManageGPO: SET_RESET sets (bit 0 of the new state at 1) or resets (at 0) the GPO; INTERRUPT
     * emits a pulse on it.
     */
    public enum GpoCommand {
        SET_RESET,
        INTERRUPT
    }

    /**
     * The RF management modes (kill, disable, sleep) of a tag of the family.
     */
    public interface RfManagementModeBase {
    }

    public static final int EH_CTRL_DYN = 0x02;
    public static final int MB_CTRL_DYN = 0x0D;

    public static final byte EH_CTRL_DYN_VCC_ON = 0x08;
    public static final byte MB_CTRL_DYN_MB_EN = 0x01;
    public static final byte MB_CTRL_DYN_HOST_PUT_MSG = 0x02;
    public static final byte MB_CTRL_DYN_RF_PUT_MSG = 0x04;
    public static final byte MB_CTRL_DYN_HOST_MISS_MSG = 0x10;
    public static final byte MB_CTRL_DYN_RF_MISS_MSG = 0x20;

    private static final byte GPO_INTERRUPT = (byte) 0x80;
    private static final int AREA_UNIT = 32;
    private static final int PASSWORD_LENGTH = 64;

    protected Iso15693CustomCommand mIso15693CustomCommand;
    protected TagCache mCache = new TagCache();
    protected byte mFlag = Iso15693CustomCommand.DEFAULT_FLAGS;

    protected ST25DVRegisterGpo mRegisterGpo;
    protected ST25DVRegisterITTime mRegisterItTime;
    protected ST25DVRegisterEh mRegisterEhMode;
    protected ST25DVRegisterRfMgt mRegisterRfMgt;
    protected ST25DVRegisterEndAi mRegisterEndArea1;
    protected ST25DVRegisterEndAi mRegisterEndArea2;
    protected ST25DVRegisterEndAi mRegisterEndArea3;
    protected ST25DVRegisterRfAiSS mRegisterRFA1SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA2SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA3SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA4SS;
    protected ST25DVRegisterLockCfg mRegisterLockCfg;
    protected ST25DVDynRegisterEh mDynamicRegisterEhCtrl;

    private TreeMap<Integer, STRegister> mRegisterMap = new TreeMap<>();
    private TreeMap<Integer, STRegister> mDynRegisterMap = new TreeMap<>();
    private List<Integer> mAreaSizes = new ArrayList<>();

    private byte mMbCtrlDyn;
    private boolean mMbCtrlDynRead;

    public ST25DVTag(RFReaderInterface readerInterface, byte[] uid) throws STException {
        this(readerInterface, uid, true);
    }

    /**
     * @param initRegisters false for a subclass, which builds its own register maps and area list
     */
    public ST25DVTag(RFReaderInterface readerInterface, byte[] uid, boolean initRegisters) throws STException {
        super(readerInterface);
        mUid = uid;
        mName = "ST25DV";
        mTypeDescription = DYNAMIC_NFC_RFID_TAG;
        mIso15693CustomCommand = new Iso15693CustomCommand(readerInterface, uid);
        if (initRegisters) {
            initRegisters();
            initAreaList();
        }
    }

    private void initRegisters() {
        Iso15693CustomCommand cmd = mIso15693CustomCommand;
        mRegisterGpo = ST25DVRegisterGpo.newInstance(cmd);
        mRegisterItTime = ST25DVRegisterITTime.newInstance(cmd);
        mRegisterEhMode = ST25DVRegisterEh.newInstance(cmd);
        mRegisterRfMgt = ST25DVRegisterRfMgt.newInstance(cmd);
        mRegisterRFA1SS = ST25DVRegisterRfAiSS.newInstance(cmd, 1);
        mRegisterEndArea1 = ST25DVRegisterEndAi.newInstance(cmd, 1);
        mRegisterRFA2SS = ST25DVRegisterRfAiSS.newInstance(cmd, 2);
        mRegisterEndArea2 = ST25DVRegisterEndAi.newInstance(cmd, 2);
        mRegisterRFA3SS = ST25DVRegisterRfAiSS.newInstance(cmd, 3);
        mRegisterEndArea3 = ST25DVRegisterEndAi.newInstance(cmd, 3);
        mRegisterRFA4SS = ST25DVRegisterRfAiSS.newInstance(cmd, 4);
        mRegisterLockCfg = ST25DVRegisterLockCfg.newInstance(cmd);
        mDynamicRegisterEhCtrl = ST25DVDynRegisterEh.newInstance(cmd);

        // The keys are the register addresses: 0x00 to 0x0A, then 0x0F
        STRegister[] registers = { mRegisterGpo, mRegisterItTime, mRegisterEhMode, mRegisterRfMgt,
                mRegisterRFA1SS, mRegisterEndArea1, mRegisterRFA2SS, mRegisterEndArea2, mRegisterRFA3SS,
                mRegisterEndArea3, mRegisterRFA4SS };
        for (int address = 0; address < registers.length; address++) {
            mRegisterMap.put(address, registers[address]);
        }
        mRegisterMap.put(0x0F, mRegisterLockCfg);
        mDynRegisterMap.put(EH_CTRL_DYN, mDynamicRegisterEhCtrl);
        for (STRegister register : getRegisterList()) {
            mCache.add(register);
        }
        mCache.add(mDynamicRegisterEhCtrl);

        STRegister.RegisterListener areaListener = this::initAreaList;
        mRegisterEndArea1.addRegisterListener(areaListener);
        mRegisterEndArea2.addRegisterListener(areaListener);
        mRegisterEndArea3.addRegisterListener(areaListener);
    }

    /**
     * Rebuilds the area list from the EndAi registers: area i ends at byte 32 * ENDAi + 31, and the
     * area whose end reaches the end of memory is the last one. The memory size is read from the
     * tag's system information the first time.
     */
    protected void initAreaList() throws STException {
        if (mMemSize == 0) {
            byte[] info = mIso15693CustomCommand.getExtendedSystemInfoMemorySize();
            int nbrOfBlocks = ((info[10] & 0xFF) | ((info[11] & 0xFF) << 8)) + 1;
            mMemSize = nbrOfBlocks * ((info[12] & 0x1F) + 1);
        }
        mAreaSizes.clear();
        int areaStart = 0;
        for (ST25DVRegisterEndAi endAi : new ST25DVRegisterEndAi[] { mRegisterEndArea1, mRegisterEndArea2, mRegisterEndArea3 }) {
            int areaEnd = AREA_UNIT * (endAi.getRegisterValue() + 1);
            if (areaEnd >= mMemSize) {
                break;
            }
            mAreaSizes.add(areaEnd - areaStart);
            areaStart = areaEnd;
        }
        mAreaSizes.add(mMemSize - areaStart);
    }

    private void checkArea(int area) throws STException {
        if (area < 1 || area > mAreaSizes.size()) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
    }

    /* MultiAreaInterface */
    @Override
    public int getNumberOfAreas() throws STException {
        return mAreaSizes.size();
    }

    @Override
    public int getAreaSizeInBytes(int area) throws STException {
        checkArea(area);
        return mAreaSizes.get(area - 1);
    }

    @Override
    public int getAreaPasswordLength(int area) throws STException {
        checkArea(area);
        return PASSWORD_LENGTH;
    }

    /* STType5PasswordInterface: the configuration password 0 and the area passwords 1 to 3 */
    @Override
    public int getPasswordLength(int passwordNumber) throws STException {
        if (passwordNumber < 0 || passwordNumber > 3) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return PASSWORD_LENGTH;
    }

    /* RegisterInterface */
    @Override
    public List<STRegister> getRegisterList() {
        return new ArrayList<>(mRegisterMap.values());
    }

    @Override
    public List<STRegister> getDynamicRegisterList() {
        return new ArrayList<>(mDynRegisterMap.values());
    }

    @Override
    public void refreshRegistersStatus() throws STException {
        for (STRegister register : mRegisterMap.values()) {
            register.updateCache();
        }
    }

    @Override
    public void refreshDynamicRegistersStatus() throws STException {
        for (STRegister register : mDynRegisterMap.values()) {
            register.updateCache();
        }
    }

    @Override
    public STRegister getRegister(int registerAddress) {
        return mRegisterMap.get(registerAddress);
    }

    @Override
    public STRegister getDynamicRegister(int registerAddress) {
        return mDynRegisterMap.get(registerAddress);
    }

    /**
     * Sets a mode of RF management (RF_DISABLE or RF_SLEEP) in the RF management register.
     *
     * @throws STException NOT_SUPPORTED for a mode of another tag
     */
    public void killRf(RfManagementModeBase mode) throws STException {
        if (!(mode instanceof ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl)) {
            throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
        mRegisterRfMgt.setRFMngt((ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl) mode, true);
    }

    /**
     * @return the status byte of the tag's answer
     */
    public byte manageGpoCommand(GpoCommand gpoCmd, byte newGpoState) throws STException {
        byte gpoValue = (gpoCmd == GpoCommand.INTERRUPT) ? GPO_INTERRUPT : (byte) (newGpoState & 0x01);
        return mIso15693CustomCommand.manageGpo(gpoValue, mFlag);
    }

    /**
     * @return true when the VCC_ON bit of the dynamic EH control register is set
     */
    public boolean isVccOn() throws STException {
        return (readDynConfig(EH_CTRL_DYN, mFlag)[1] & EH_CTRL_DYN_VCC_ON) != 0;
    }

    /* Dynamic configuration: the tag's answer, status byte then value */
    public byte[] readDynConfig(int configId, byte flags) throws STException {
        return mIso15693CustomCommand.readDynConfig(configId, flags, false);
    }

    public byte[] fastReadDynConfig(int configId, byte flags) throws STException {
        return mIso15693CustomCommand.readDynConfig(configId, flags, true);
    }

    /* Mailbox: the status comes from the mailbox control dynamic register (MB_CTRL_Dyn) */
    public void refreshMailboxStatus() throws STException {
        refreshMailboxStatus(false);
    }

    public void refreshMailboxStatus(boolean useFastCommand) throws STException {
        mMbCtrlDyn = mIso15693CustomCommand.readDynConfig(MB_CTRL_DYN, mFlag, useFastCommand)[1];
        mMbCtrlDynRead = true;
    }

    private boolean isMailboxStatusSet(byte bit, boolean refresh, boolean useFastCommand) throws STException {
        if (refresh || !mMbCtrlDynRead) {
            refreshMailboxStatus(useFastCommand);
        }
        return (mMbCtrlDyn & bit) != 0;
    }

    private void writeMailboxControl(byte value) throws STException {
        mMbCtrlDynRead = false;
        mIso15693CustomCommand.writeDynConfig(MB_CTRL_DYN, value, mFlag);
    }

    public void enableMailbox() throws STException {
        writeMailboxControl(MB_CTRL_DYN_MB_EN);
    }

    public void disableMailbox() throws STException {
        writeMailboxControl((byte) 0);
    }

    /**
     * Empties the mailbox by disabling it, then enables it again.
     */
    public void resetMailbox() throws STException {
        disableMailbox();
        enableMailbox();
    }

    public boolean isMailboxEnabled(boolean refresh) throws STException {
        return isMailboxEnabled(refresh, false);
    }

    public boolean isMailboxEnabled(boolean refresh, boolean useFastCommand) throws STException {
        return isMailboxStatusSet(MB_CTRL_DYN_MB_EN, refresh, useFastCommand);
    }

    public boolean hasHostPutMsg(boolean refresh) throws STException {
        return hasHostPutMsg(refresh, false);
    }

    public boolean hasHostPutMsg(boolean refresh, boolean useFastCommand) throws STException {
        return isMailboxStatusSet(MB_CTRL_DYN_HOST_PUT_MSG, refresh, useFastCommand);
    }

    public boolean hasRFPutMsg(boolean refresh) throws STException {
        return hasRFPutMsg(refresh, false);
    }

    public boolean hasRFPutMsg(boolean refresh, boolean useFastCommand) throws STException {
        return isMailboxStatusSet(MB_CTRL_DYN_RF_PUT_MSG, refresh, useFastCommand);
    }

    public boolean hasHostMissMsg(boolean refresh) throws STException {
        return hasHostMissMsg(refresh, false);
    }

    public boolean hasHostMissMsg(boolean refresh, boolean useFastCommand) throws STException {
        return isMailboxStatusSet(MB_CTRL_DYN_HOST_MISS_MSG, refresh, useFastCommand);
    }

    public boolean hasRFMissMsg(boolean refresh) throws STException {
        return hasRFMissMsg(refresh, false);
    }

    public boolean hasRFMissMsg(boolean refresh, boolean useFastCommand) throws STException {
        return isMailboxStatusSet(MB_CTRL_DYN_RF_MISS_MSG, refresh, useFastCommand);
    }

    /**
     * Puts a message of size bytes (the first bytes of data) in the mailbox.
     *
     * @return the status byte of the tag's answer
     */
    public byte writeMailboxMessage(int size, byte[] data, byte flags) throws STException {
        return mIso15693CustomCommand.writeMsg(size, data, flags, false);
    }

    public byte writeMailboxMessage(int size, byte[] data) throws STException {
        return writeMailboxMessage(size, data, mFlag);
    }

    public byte writeMailboxMessage(byte[] data) throws STException {
        return writeMailboxMessage(data.length, data);
    }

    public byte fastWriteMailboxMessage(int size, byte[] data, byte flags) throws STException {
        return mIso15693CustomCommand.writeMsg(size, data, flags, true);
    }

    public byte fastWriteMailboxMessage(int size, byte[] data) throws STException {
        return fastWriteMailboxMessage(size, data, mFlag);
    }

    public byte fastWriteMailboxMessage(byte[] data) throws STException {
        return fastWriteMailboxMessage(data.length, data);
    }

    /**
     * Reads size bytes of the message from address (size 0: up to the end of the message).
     *
     * @return the tag's answer: the status byte, then the bytes
     */
    public byte[] readMailboxMessage(int address, int size, byte flags) throws STException {
        return mIso15693CustomCommand.readMsg(address, size, flags, false);
    }

    public byte[] readMailboxMessage(int address, int size) throws STException {
        return readMailboxMessage(address, size, mFlag);
    }

    public byte[] fastReadMailboxMessage(int address, int size, byte flags) throws STException {
        return mIso15693CustomCommand.readMsg(address, size, flags, true);
    }

    public byte[] fastReadMailboxMessage(int address, int size) throws STException {
        return fastReadMailboxMessage(address, size, mFlag);
    }

    /**
     * @return the length of the message in the mailbox (the tag answers it minus 1)
     */
    public int readMailboxMessageLength() throws STException {
        return (mIso15693CustomCommand.readMsgLength(mFlag, false)[1] & 0xFF) + 1;
    }

    public int fastReadMailboxMessageLength() throws STException {
        return (mIso15693CustomCommand.readMsgLength(mFlag, true)[1] & 0xFF) + 1;
    }
}
