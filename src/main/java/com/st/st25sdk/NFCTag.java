package com.st.st25sdk;

import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Base of every tag class: the reader the tag is reached through, its identity, and the tag
 * members that each tag family implements. A member a family does not implement answers
 * NOT_SUPPORTED.
 */
public abstract class NFCTag {

    public static final String DYNAMIC_NFC_RFID_TAG = "Dynamic NFC/RFID tag";

    protected RFReaderInterface mReaderInterface;
    protected String mName;
    protected String mDescription;
    protected String mTypeDescription;
    protected byte[] mUid;
    protected int mMemSize;
    protected NDEFMsg mNdefMsg;

    public NFCTag(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public RFReaderInterface getReaderInterface() {
        return mReaderInterface;
    }

    public int getMemSizeInBytes() throws STException {
        return mMemSize;
    }

    public byte getICRef() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public int getCCFileLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte getCCMagicNumber() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte getCCMappingVersion() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte getCCReadAccess() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte getCCWriteAccess() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public int getCCMemorySize() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte[] readCCFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public void writeCCFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public void writeCCFile(byte[] ccFile) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public void initEmptyCCFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public void writeNdefMessage(NDEFMsg msg) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public NDEFMsg readNdefMessage() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte[] readSysFile() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public int getSysFileLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte[] readBytes(int byteAddress, int sizeInBytes) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public void writeBytes(int byteAddress, byte[] data) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
}
