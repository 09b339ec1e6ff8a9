package com.st.st25sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A register of a tag. Its value is cached: it is read from the tag through the subclass's
 * readTagRegisterValue when the cache is invalid, and written through writeRegisterValue.
 */
public abstract class STRegister implements CacheInterface {

    public enum RegisterAccessRights {
        REGISTER_READ_ONLY,
        REGISTER_READ_WRITE,
        REGISTER_READ_WRITE_OTP
    }

    public enum RegisterDataSize {
        REGISTER_DATA_ON_8_BITS,
        REGISTER_DATA_ON_16_BITS,
        REGISTER_DATA_ON_24_BITS,
        REGISTER_DATA_ON_32_BITS
    }

    /**
     * Told when a new value has been written to the register.
     */
    public interface RegisterListener {
        void registerChange() throws STException;
    }

    /**
     * A field of the register: the bits under its mask.
     */
    public class STRegisterField {
        private String mName;
        private String mDescription;
        private int mMask;

        public STRegisterField(String name, String description, int mask) {
            mName = name;
            mDescription = description;
            mMask = mask;
        }

        private int getShift() {
            return Integer.numberOfTrailingZeros(mMask);
        }

        /**
         * @return the register bits under the mask, shifted down to bit 0
         */
        public int getValue() throws STException {
            return (getRegisterValue() & mMask) >>> getShift();
        }

        /**
         * Replaces the field's bits by value and writes the register.
         */
        public void setValue(int value) throws STException {
            int registerValue = getRegisterValue() & ~mMask;
            setRegisterValue(registerValue | ((value << getShift()) & mMask));
        }

        /**
         * Sets the bits of value in the field of an OTP register, whose bits can only be set, and
         * writes the register.
         */
        public void setOtpValue(int value) throws STException {
            setRegisterValue(getRegisterValue() | ((value << getShift()) & mMask));
        }
    }

    protected int mRegisterAddress;
    protected String mRegisterName;
    protected String mRegisterContentDescription;
    protected RegisterAccessRights mRegisterAccessRights;
    protected RegisterDataSize mRegisterDataSize;

    protected int mRegisterValue;
    protected boolean mCacheInvalidated = true;
    protected boolean mCacheActivated = true;

    private Map<String, STRegisterField> mRegisterFields = new HashMap<String, STRegisterField>();
    private List<RegisterListener> mRegisterListeners = new ArrayList<RegisterListener>();

    public STRegister(int registerAddress, String registerName, String registerContentDescription,
                      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        mRegisterAddress = registerAddress;
        mRegisterName = registerName;
        mRegisterContentDescription = registerContentDescription;
        mRegisterAccessRights = registerAccessRights;
        mRegisterDataSize = registerDataSize;
    }

    /**
     * @return the register value read from the tag
     */
    protected abstract int readTagRegisterValue() throws STException;

    /**
     * Writes the value to the tag's register.
     */
    protected abstract void writeRegisterValue(int registerValue) throws STException;

    protected void createFieldHash(List<STRegisterField> registerFields) {
        for (STRegisterField field : registerFields) {
            mRegisterFields.put(field.mName, field);
        }
    }

    public STRegisterField getRegisterField(String fieldName) {
        return mRegisterFields.get(fieldName);
    }

    public void addRegisterListener(RegisterListener listener) {
        mRegisterListeners.add(listener);
    }

    public int getRegisterValue() throws STException {
        if (!mCacheActivated || mCacheInvalidated) {
            mRegisterValue = readTagRegisterValue();
            mCacheInvalidated = false;
        }
        return mRegisterValue;
    }

    public void setRegisterValue(int registerValue) throws STException {
        writeRegisterValue(registerValue);
        mRegisterValue = registerValue;
        mCacheInvalidated = false;
        for (RegisterListener listener : mRegisterListeners) {
            listener.registerChange();
        }
    }

    @Override
    public void invalidateCache() {
        mCacheInvalidated = true;
    }

    @Override
    public void validateCache() {
        mCacheInvalidated = false;
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
    }

    @Override
    public void updateCache() throws STException {
        invalidateCache();
        getRegisterValue();
    }

    @Override
    public boolean isCacheValid() {
        return mCacheActivated && !mCacheInvalidated;
    }

    @Override
    public boolean isCacheActivated() {
        return mCacheActivated;
    }
}
