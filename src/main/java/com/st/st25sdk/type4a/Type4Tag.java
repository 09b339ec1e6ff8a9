package com.st.st25sdk.type4a;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.Type4Command;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Behaviour shared by the NFC Forum Type 4 tags: the files of the NDEF tag application (CC file,
 * NDEF files, system file) and the cache of the CC file and the NDEF message.
 * <p>
 * CC file: CCLEN (2 bytes), mapping version, MLe (2), MLc (2), then one NDEF File Control TLV
 * (T 04, L 06, V: file ID (2), maximum file size (2), read access, write access) per NDEF file.
 * An NDEF file holds NLEN (2 bytes) then the message.
 */
public class Type4Tag extends NFCTag {

    public static final int CC_FILE_ID = 0xE103;
    public static final int SYS_FILE_ID = 0xE101;

    private static final int CC_MAPPING_VERSION_OFFSET = 2;
    private static final int CC_MLE_OFFSET = 3;
    private static final int CC_MLC_OFFSET = 5;
    private static final int CC_FIRST_TLV_OFFSET = 7;
    private static final byte NDEF_FILE_CONTROL_TLV = 0x04;

    protected Type4Command mType4Cmd;
    protected TagCache mCache = new TagCache();
    private byte[] mCCFile;

    public Type4Tag(RFReaderInterface reader, byte[] uid) throws STException {
        super(reader);
        mUid = Arrays.copyOf(uid, uid.length);
        mType4Cmd = new Type4Command(reader);
    }

    /**
     * Selects the NDEF tag application, then one of its files.
     */
    protected void selectFile(int fileId) throws STException {
        mType4Cmd.selectNdefTagApplication();
        mType4Cmd.selectFile(fileId);
    }

    /**
     * Reads a file whose first 2 bytes give its whole length (CC file, system file).
     */
    private byte[] readFileWithLength(int fileId) throws STException {
        selectFile(fileId);
        return mType4Cmd.readBinary(0, toInt(mType4Cmd.readBinary(0, 2), 0));
    }

    private static int toInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    @Override
    public byte[] readCCFile() throws STException {
        if (!mCache.isCacheValid(mCCFile)) {
            mCache.remove(mCCFile);
            mCCFile = readFileWithLength(CC_FILE_ID);
            mCache.add(mCCFile);
            mType4Cmd.setMaxDataLengths(toInt(mCCFile, CC_MLE_OFFSET), toInt(mCCFile, CC_MLC_OFFSET));
        }
        return mCCFile.clone();
    }

    /**
     * @return the value of the NDEF File Control TLV of each NDEF file, in the CC file's order
     */
    private List<byte[]> getNdefFileControls() throws STException {
        byte[] cc = readCCFile();
        List<byte[]> controls = new ArrayList<byte[]>();
        for (int i = CC_FIRST_TLV_OFFSET; i + 1 < cc.length; i += 2 + (cc[i + 1] & 0xFF)) {
            if (cc[i] == NDEF_FILE_CONTROL_TLV) {
                controls.add(Arrays.copyOfRange(cc, i + 2, i + 8));
            }
        }
        return controls;
    }

    /**
     * @param area NDEF file number, from 1, in the CC file's order
     * @return file ID (2 bytes), maximum file size (2), read access, write access
     */
    protected byte[] getNdefFileControl(int area) throws STException {
        List<byte[]> controls = getNdefFileControls();
        if (area < 1 || area > controls.size()) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return controls.get(area - 1);
    }

    protected int getNumberOfNdefFiles() throws STException {
        return getNdefFileControls().size();
    }

    protected int getNdefFileMaxSize(int area) throws STException {
        return toInt(getNdefFileControl(area), 2);
    }

    @Override
    public int getCCFileLength() throws STException {
        return toInt(readCCFile(), 0);
    }

    @Override
    public byte getCCMappingVersion() throws STException {
        return readCCFile()[CC_MAPPING_VERSION_OFFSET];
    }

    @Override
    public byte getCCReadAccess() throws STException {
        return getNdefFileControl(1)[4];
    }

    @Override
    public byte getCCWriteAccess() throws STException {
        return getNdefFileControl(1)[5];
    }

    /**
     * @return the maximum size of the first NDEF file
     */
    @Override
    public int getCCMemorySize() throws STException {
        return getNdefFileMaxSize(1);
    }

    @Override
    public NDEFMsg readNdefMessage() throws STException {
        if (!mCache.isCacheValid(mNdefMsg)) {
            mCache.remove(mNdefMsg);
            selectFile(toInt(getNdefFileControl(1), 0));
            int length = toInt(mType4Cmd.readBinary(0, 2), 0);
            mNdefMsg = new NDEFMsg(mType4Cmd.readBinary(2, length));
            mCache.add(mNdefMsg);
        }
        return mNdefMsg.copy();
    }

    /**
     * Writes NLEN 0, then the message, then its length in NLEN.
     */
    @Override
    public void writeNdefMessage(NDEFMsg msg) throws STException {
        byte[] message = msg.serialize();
        mCache.remove(mNdefMsg);
        mNdefMsg = null;
        selectFile(toInt(getNdefFileControl(1), 0));
        mType4Cmd.updateBinary(0, new byte[] { 0, 0 });
        mType4Cmd.updateBinary(2, message);
        mType4Cmd.updateBinary(0, new byte[] { (byte) (message.length >> 8), (byte) message.length });
        mNdefMsg = msg.copy();
        mCache.add(mNdefMsg);
    }

    @Override
    public byte[] readSysFile() throws STException {
        return readFileWithLength(SYS_FILE_ID);
    }

    @Override
    public int getSysFileLength() throws STException {
        selectFile(SYS_FILE_ID);
        return toInt(mType4Cmd.readBinary(0, 2), 0);
    }

    /**
     * Writes data at the offset of the system file.
     */
    protected void updateSysFile(int offset, byte[] data) throws STException {
        selectFile(SYS_FILE_ID);
        mType4Cmd.updateBinary(offset, data);
    }

    /* CacheInterface members, over the CC file and the NDEF message */

    public void invalidateCache() {
        mCache.invalidateCache();
    }

    public void validateCache() {
        mCache.validateCache();
    }

    public void activateCache() {
        mCache.activateCache();
    }

    public void deactivateCache() {
        mCache.deactivateCache();
    }

    /**
     * Reads the CC file and the NDEF message again from the tag.
     */
    public void updateCache() throws STException {
        mCache.invalidateCache();
        readCCFile();
        readNdefMessage();
    }

    public boolean isCacheValid() {
        return mCache.isCacheValid(mCCFile) && mCache.isCacheValid(mNdefMsg);
    }

    public boolean isCacheActivated() {
        return mCache.isCacheActivated();
    }
}
