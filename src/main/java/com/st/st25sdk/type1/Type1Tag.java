/*
 * Wraps a Type 1 tag behind a Type1Command. The constructor copies the UID, keeps its first four
 * bytes, creates the command object on the same reader and then reads the HR0 and HR1 header bytes
 * into fields. Every byte, block and segment operation forwards to the matching Type1Command call
 * with those four UID bytes, so the tag is always addressed by the UID captured at construction.
 * isStaticMemoryMap answers from the HR0 value cached by readHR0HR1bytes. checkType1TagPresence
 * compares the stored UID bytes with what the tag reports now.
 */
package com.st.st25sdk.type1;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type1Command;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;

public class Type1Tag extends NFCTag
{
    /**
     * Command object shared by every tag operation; it is created in the constructor before the
     * HR0/HR1 read, which needs it.
     */
    protected Type1Command mType1Cmd;

    /**
     * First four UID bytes, passed with each memory command to address the tag. They are filled
     * once in the constructor and returned by reference from getLsbUID, so a caller that changes
     * the returned array changes what later commands send.
     */
    protected byte[] mTagUidLSB = new byte[4];
    /**
     * Header bytes cached from the last two-byte HR0/HR1 answer. Both stay 0 until a read
     * succeeds, and isStaticMemoryMap reads mHR0 only from here.
     */
    protected byte mHR0 = (byte)0x00;
    protected byte mHR1 = (byte)0x00;

    /**
     * Instantiate a Type1 tag.
     * @param reader is the reader used to transceive commands to the tag.
     * @param uid is the tag uid.
     * @throws STException
     */
    public Type1Tag(RFReaderInterface reader, byte[] uid)throws STException
    {
        // The base constructor runs first, so the reader is in place before the name, description
        // and UID fields are set.
        super(reader);

        //set the tag name and description
        mName = "Type1 tag";
        mDescription = "Type1 on ISO/IEC 14443-A";

        //check the UID length
        if ((null == uid) || (uid.length < 4))
        {
            // A null UID or one shorter than four bytes is rejected before anything is stored,
            // because the four-byte LSB copy below needs at least four bytes. Longer UIDs are
            // accepted and kept whole in mUid.
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // mUid gets its own copy of the full UID, while mTagUidLSB receives only bytes 0 to 3;
        // e.g. a 7-byte UID keeps all seven in mUid and the first four in mTagUidLSB.
        mUid = Arrays.copyOf(uid, uid.length);

        //Fill the LSB UID
        System.arraycopy(uid, 0, mTagUidLSB, 0, 4);

        // Must exist before readHR0HR1bytes is called on the next step. If that read throws, the
        // constructor throws and no tag object is returned.
        mType1Cmd = new Type1Command(reader);

        //Read HR0 and HR1 bytes
        this.readHR0HR1bytes();
    }

    /**
     * Return Tag' LSB UID.
     * @return byte[4]: LSB UID.
     */
    public byte[] getLsbUID()
    {
        return mTagUidLSB;
    }

    /**
     * Return HR0 byte
     * @return byte : HR0 byte.
     */
    public byte getHR0()
    {
        return mHR0;
    }

    /**
     * Return HR1 byte
     * @return byte : HR1 byte.
     */
    public byte getHR1()
    {
        return mHR1;
    }

    /**
     * Check if tag support static memory map
     * @return true if tag support static memory map.
     */
    public boolean isStaticMemoryMap()
    {
        // Only the low nibble of HR0 is tested: HR0 0x11 masks to 0x01 and gives true, while 0x12
        // masks to 0x02 and gives false. Before any HR0 is read, the cached 0 also gives false.
        return (((mHR0 & (byte)(0x0F)) == 0x01)?true:false);
    }

    /**
     * Check if the tag is in the reader field.
     * @return true if tag is in RF field, false if not.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public boolean checkType1TagPresence() throws STException
    {
        // Asks the tag for its UID bytes now and compares them byte by byte with the stored four.
        // A different tag in the field gives false, while failures of the command itself propagate
        // as STException.
        if (Arrays.equals(mTagUidLSB, mType1Cmd.getUidLSB()))
        {
            return true;
        }
        return false;
    }

    /**
     * Read HR0 and HR1 bytes.
     * @return byte[2]: HR0 and HR1 values.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public byte[] readHR0HR1bytes() throws STException
    {
        byte[] response = mType1Cmd.getHr0Hr1();
        // Only a two-byte answer updates the cache. Any other length leaves the previous HR0 and
        // HR1 in place, but the raw response is still returned to the caller.
        if (response.length == 2)
        {
            mHR0 = response[0];
            mHR1 = response[1];
        }
        return response;
    }

    /**
     * Command to retrieve the memory content of the tag.
     * @return byte[]: memory content of the tag.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public byte[] readAll() throws STException
    {
        // Returns whatever rall answers, unchanged; no length or content check is made here.
        return mType1Cmd.rall(mTagUidLSB);
    }

    /**
     * Command to read 1 byte at byte address bAdd.
     * @param bAdd is the address byte.
     * @return byte[]: read data.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public byte[] readByte(byte bAdd) throws STException
    {
        // All remaining memory commands follow the same shape: the arguments go through unchanged,
        // and the stored four UID bytes are appended so the command targets this tag.
        return mType1Cmd.read(bAdd, mTagUidLSB);
    }

    /**
     * Command to erase and write 1 byte at address add8.
     * @param add8 is the address to write.
     * @param byteValue is the data byte to write.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public void writeEraseByte(byte add8, byte byteValue)throws STException
    {
        // writeEraseByte and writeNoEraseByte differ only in the Type1Command call chosen; the
        // address and value bytes are passed as given.
        mType1Cmd.writeErase(add8, byteValue, mTagUidLSB);
    }

    /**
     * Command to write 1 byte at address add8 without erase.
     * @param add8 is the address to write.
     * @param byteValue is the data byte to write.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public void writeNoEraseByte(byte add8, byte byteValue)throws STException
    {
        mType1Cmd.writeNoErase(add8, byteValue, mTagUidLSB);
    }

    /**
     * Command to read a segment.
     * @param bAdd is the segment address.
     * @return byte[]: segment content.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public byte[] readSegment(byte bAdd) throws STException
    {
        return mType1Cmd.rseg(bAdd, mTagUidLSB);
    }

    /**
     * Command to read 1 block of 8 bytes.
     * @param add8 is the block address.
     * @return byte[]: block content.
     * @throws STException TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public byte[] read8Bytes(byte add8) throws STException
    {
        // The block address and the data length are not checked here; size and range rules are
        // left to Type1Command.
        return mType1Cmd.read8(add8, mTagUidLSB);
    }

    /**
     * Command to erase and write a block of 8 bytes at block address add8.
     * @param add8 is the block address to write.
     * @param byteValue are the data bytes to write.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public void writeErase8Bytes(byte add8, byte[] byteValue) throws STException
    {
        mType1Cmd.writeErase8(add8, byteValue, mTagUidLSB);
    }

    /**
     * Command to write a block of 8 bytes at block address add8 without erase.
     * @param add8 is the block address to write.
     * @param byteValue are the data bytes to write.
     * @throws STException: TAG_IS_OUT_OF_FIELD in case the tag cannot be recognized.
     */
    public void writeNoErase8Bytes(byte add8, byte[] byteValue) throws STException
    {
        mType1Cmd.writeNoErase8(add8, byteValue, mTagUidLSB);
    }

    @Override
    public int getMemSizeInBytes()throws STException
    {
        // Returns the mMemSize field held by NFCTag. This class never assigns it, so its value is
        // whatever the base class or a subclass stored.
        return this.mMemSize;
    }

    @Override
    public byte getICRef()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }


    @Override
    public int getCCFileLength()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCMagicNumber()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCMappingVersion()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCReadAccess()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCWriteAccess()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public int getCCMemorySize()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeNdefMessage(NDEFMsg ndefMsg)throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public NDEFMsg readNdefMessage()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readCCFile()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeCCFile()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeCCFile(byte[] ccFile)throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void initEmptyCCFile()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public int getSysFileLength()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readBytes(int address, int size)throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeBytes(int address, byte[] data)throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readSysFile()throws STException
    {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }
}
