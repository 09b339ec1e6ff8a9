/*
 * Models an ST25TVC high-density tag on top of the ST25DVC tag class, keeping the inherited
 * behaviour but swapping in its own set of configuration registers. The constructor builds a map
 * of static registers keyed by register address. It adds each of them to the inherited register
 * cache, then builds the area list. Listeners on the three end-of-area registers rebuild the area
 * list whenever a boundary changes. Kill requests go through the KILL register, and the mailbox,
 * GPO, Vcc and dynamic-register features of the parent throw NOT_SUPPORTED.
 */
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
 * Class for ST25TVC High Density tag
 *
 */
public class ST25TVCHighDensityTag extends ST25DVCTag implements STType5PasswordInterface, MultiAreaInterface, RegisterInterface {

    /**
     * Password ids run from 0 (configuration) to 3, the same range that isPasswordNumberValid
     * accepts.
     */
    public static final int ST25TVCHighDensity_CONFIGURATION_PASSWORD_ID = 0;
    public static final int ST25TVCHighDensity_PASSWORD_1 = 1;
    public static final int ST25TVCHighDensity_PASSWORD_2 = 2;
    public static final int ST25TVCHighDensity_PASSWORD_3 = 3;

    /**
     * Created in initTVCStaticRegisters at address 3; killRf writes its KILL_ERROR or KILL_MUTE
     * field.
     */
    protected ST25TVHighDensityRegisterKill mRegisterKill;

    /**
     * A TreeMap keeps iteration in ascending address order, which fixes the order used for the
     * cache, the register list and refresh.
     */
    private TreeMap<Integer, STRegister> mST25TVCHighDensityRegisterMap;

    public ST25TVCHighDensityTag(RFReaderInterface typeVReaderInterface, byte[] uid) throws STException {
        // The parent constructor runs first; the fields assigned below then replace or extend what
        // it set up for this tag's name and registers.
        super(typeVReaderInterface, uid);

        mName = "ST25TVCHighDensity";

        // The map must exist before initTVCStaticRegisters, which fills it.
        mST25TVCHighDensityRegisterMap = new TreeMap<>();
        initTVCStaticRegisters(mIso15693CustomCommand);

        // Runs last, once the end-of-area registers it may consult have been created.
        initAreaList();
    }

    /**
     * Builds the KILL, end-of-area, RF area security and lock-config registers, wires the area
     * listeners, and records each register by address.
     */
    protected void initTVCStaticRegisters(Iso15693CustomCommand customCommands) {
        // The symbol overload creates the register at address 3, matching its key in the map
        // below.
        mRegisterKill = ST25TVHighDensityRegisterKill.newInstance(customCommands, "KILL");

        mRegisterEndArea1 = ST25DVRegisterEndAi.newInstance(customCommands, 1);
        // A change to the end of area 1 moves the area boundaries, so the area list is rebuilt.
        mRegisterEndArea1.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // The cached value is dropped before initAreaList runs, so a read of this register
                // during the rebuild does not reuse the old boundary.
                mRegisterEndArea1.invalidateCache();
                initAreaList();
            }
        } );

        mRegisterEndArea2 = ST25DVRegisterEndAi.newInstance(customCommands, 2);
        mRegisterEndArea2.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                mRegisterEndArea2.invalidateCache();
                initAreaList();
            }
        });

        mRegisterEndArea3 = ST25DVRegisterEndAi.newInstance(customCommands, 3);
        mRegisterEndArea3.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                mRegisterEndArea3.invalidateCache();
                initAreaList();
            }
        });

        // One RF security register per area, numbered 1 to 4, against three end-of-area registers
        // that split memory into four areas.
        mRegisterRFA1SS = ST25DVRegisterRfAiSS.newInstance(customCommands, 1);
        mRegisterRFA2SS = ST25DVRegisterRfAiSS.newInstance(customCommands, 2);
        mRegisterRFA3SS = ST25DVRegisterRfAiSS.newInstance(customCommands, 3);
        mRegisterRFA4SS = ST25DVRegisterRfAiSS.newInstance(customCommands, 4);

        mRegisterLockCfg = ST25DVRegisterLockCfg.newInstance(customCommands);

        // Keys are the register addresses
        mST25TVCHighDensityRegisterMap.put(3, mRegisterKill);
        // Addresses 11 to 14 are not mapped, so getRegister returns null for them and for any
        // other unmapped address.
        mST25TVCHighDensityRegisterMap.put(4, mRegisterRFA1SS);
        mST25TVCHighDensityRegisterMap.put(5, mRegisterEndArea1);
        mST25TVCHighDensityRegisterMap.put(6, mRegisterRFA2SS);
        mST25TVCHighDensityRegisterMap.put(7, mRegisterEndArea2);
        mST25TVCHighDensityRegisterMap.put(8, mRegisterRFA3SS);
        mST25TVCHighDensityRegisterMap.put(9, mRegisterEndArea3);
        mST25TVCHighDensityRegisterMap.put(10, mRegisterRFA4SS);

        mST25TVCHighDensityRegisterMap.put(15, mRegisterLockCfg);

        // Registers enter the inherited cache in ascending address order: 3, 4 to 10, then 15.
        for (Map.Entry<Integer, STRegister> registerEntry : mST25TVCHighDensityRegisterMap.entrySet()) {
            mCache.add(registerEntry.getValue());
        }
    }

    @Override
    public int getPasswordLength(int passwordNumber) throws STException {
        if (!isPasswordNumberValid(passwordNumber))
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        // The same length is returned for every valid id from 0 to 3; any other id raises
        // BAD_PARAMETER first.
        return 64;
    }

    @Override
    public boolean isVccOn() throws STException {
        // This and each mailbox, message-flag and GPO method below throw NOT_SUPPORTED, so callers
        // reaching them through the parent type must handle that exception.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void refreshMailboxStatus() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public void refreshMailboxStatus(boolean extendedStatus) throws STException {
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
    public boolean hasHostPutMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasRFPutMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasHostMissMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasRFMissMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean isMailboxEnabled(boolean refresh, boolean extendedStatus) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasHostPutMsg(boolean refresh, boolean extendedStatus) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasRFPutMsg(boolean refresh, boolean extendedStatus) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasHostMissMsg(boolean refresh, boolean extendedStatus) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public boolean hasRFMissMsg(boolean refresh, boolean extendedStatus) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte manageGpoCommand(GpoCommand command, byte newGPOValue) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte writeMailboxMessage(byte[] message) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte writeMailboxMessage(int offset, byte[] message) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte writeMailboxMessage(int offset, byte[] message, byte options) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte[] readMailboxMessage(int offset, int length) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte[] readMailboxMessage(int offset, int length, byte options) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public int readMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte fastWriteMailboxMessage(byte[] message) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte fastWriteMailboxMessage(int offset, byte[] message) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte fastWriteMailboxMessage(int offset, byte[] message, byte options) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte[] fastReadMailboxMessage(int offset, int length) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public byte[] fastReadMailboxMessage(int offset, int length, byte options) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public int fastReadMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    //***************************************************************
    // RegisterInterface implementation
    @Override
    public List<STRegister> getRegisterList() {
        // Returns a new list of the map's values in address order, so changing the list leaves the
        // map untouched.
        return new ArrayList<>(mST25TVCHighDensityRegisterMap.values());
    }

    @Override
    public List<STRegister> getDynamicRegisterList() {
        // This tag exposes no dynamic registers; callers get null, not an empty list.
        return null;
    }

    @Override
    public void refreshRegistersStatus() throws STException {
        // Refreshes every static register in address order; an exception from one read stops the
        // loop, leaving later registers unrefreshed.
        for (Map.Entry<Integer, STRegister> registerEntry : mST25TVCHighDensityRegisterMap.entrySet()) {
            // The cache is invalidated before getRegisterValue so the value is read again and not
            // taken from the previous cache.
            registerEntry.getValue().invalidateCache();
            registerEntry.getValue().getRegisterValue();
        }
    }

    @Override
    public void refreshDynamicRegistersStatus() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    @Override
    public STRegister getRegister(int registerAddress) {
        // Looks up by register address, for example 15 gives the lock-config register and 11 gives
        // null.
        return mST25TVCHighDensityRegisterMap.get(registerAddress);
    }

    @Override
    public STRegister getDynamicRegister(int registerAddress) {
        return null;
    }

    /**
     * The two modes killRf accepts, each mapping onto the KILL register field of the same name.
     */
    public enum KillMode implements RfManagementModeBase {
        KILL_ERROR,
        KILL_MUTE
    }

    @Override
    public void killRf(ST25DVTag.RfManagementModeBase mode) throws STException {
        // Modes are compared against this class's KillMode values only, so another
        // RfManagementModeBase value falls through to NOT_SUPPORTED; a null mode throws
        // NullPointerException from equals.
        if (mode.equals(KillMode.KILL_ERROR)) {
            // Writes 1 into the KILL_ERROR field; KILL_MUTE is not changed by this call.
            mRegisterKill.setKill(ST25TVHighDensityRegisterKill.ST25TVRegisterKillControl.KILL_ERROR, true);
        } else if (mode.equals(KillMode.KILL_MUTE)) {
            mRegisterKill.setKill(ST25TVHighDensityRegisterKill.ST25TVRegisterKillControl.KILL_MUTE, true);
        } else {
            throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }

    private boolean isPasswordNumberValid(int passwordNumber) {
        // Accepts 0 to 3 inclusive, matching the four password id constants; for example 4 or -1
        // is rejected.
        return passwordNumber >= 0 && passwordNumber <= 3;
    }
}
