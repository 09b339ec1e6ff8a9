package com.st.st25sdk.type2;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;

/**
 * Capability container of a Type 2 tag, the 4 bytes of block 3: magic number 0xE1, mapping
 * version, size of the T2T area / 8, and the access conditions (read in the high nibble, write in
 * the low one). The parsed fields are its cache; the subclass reads and writes the tag.
 */
public abstract class CCFile implements CacheInterface {

    public static final byte CC_MAGIC_NUMBER = (byte) 0xE1;
    public static final byte CC_MAPPING_VERSION_1_0 = (byte) 0x10;

    protected boolean mCacheActivated = true;
    protected boolean mCacheInvalidated = true;
    protected int mCCLength;
    protected int mBlockSize;
    protected byte mMagicNumber;
    protected byte mMappingVersion;
    protected byte mT2TAreaSizeDiv8;
    protected byte mAccessConditions;

    public abstract byte[] read() throws STException;

    public abstract void write() throws STException;

    public abstract void write(byte[] ccFile) throws STException;

    public void parseCCFile(byte[] ccFile) {
        mCCLength = ccFile.length;
        mMagicNumber = ccFile[0];
        mMappingVersion = ccFile[1];
        mT2TAreaSizeDiv8 = ccFile[2];
        mAccessConditions = ccFile[3];
        mCacheInvalidated = false;
    }

    public byte[] rebuildBuffer() {
        return new byte[] { mMagicNumber, mMappingVersion, mT2TAreaSizeDiv8, mAccessConditions };
    }

    /**
     * Sets the fields of the CC of an empty tag of memSize bytes (header included): mapping version
     * 1.0, the T2T area after the header, read and write access granted. write() writes it.
     */
    public void initEmptyCCFile(int memSize) {
        mCCLength = 4;
        mMagicNumber = CC_MAGIC_NUMBER;
        mMappingVersion = CC_MAPPING_VERSION_1_0;
        mT2TAreaSizeDiv8 = (byte) ((memSize - Type2Tag.T2T_MEMORY_HEADER_NUMBER_OF_BYTES) / 8);
        mAccessConditions = 0x00;
    }

    /**
     * Reads the CC from the tag unless the cache holds it.
     */
    private void checkCache() throws STException {
        if (!isCacheValid()) {
            read();
        }
    }

    public int getCCLength() throws STException {
        checkCache();
        return mCCLength;
    }

    public byte getMagicNumber() throws STException {
        checkCache();
        return mMagicNumber;
    }

    public byte getCCMappingVersion() throws STException {
        checkCache();
        return mMappingVersion;
    }

    /**
     * @return the size of the T2T area in bytes, 0 on a tag whose CC is not valid (not formatted)
     */
    public int getT2TAreaSize() throws STException {
        try {
            checkCache();
        } catch (STException e) {
            if (e.getError() != STException.STExceptionCode.INVALID_CCFILE) {
                throw e;
            }
            return 0;
        }
        return (mT2TAreaSizeDiv8 & 0xFF) * 8;
    }

    public byte getCCReadAccess() throws STException {
        checkCache();
        return (byte) ((mAccessConditions >> 4) & 0x0F);
    }

    public byte getCCWriteAccess() throws STException {
        checkCache();
        return (byte) (mAccessConditions & 0x0F);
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
        read();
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
