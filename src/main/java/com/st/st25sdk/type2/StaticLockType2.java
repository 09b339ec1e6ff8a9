/*
 * Reads and sets the two static lock bytes at tag address 10 through Type2Command.
 * isStaticAreaLocked accepts only the all-clear and all-set patterns. lockStaticArea calls it
 * first, so locking is refused when the bytes are already 0xFF 0xFF and also, through the
 * exception, when they hold any mixed value.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;

/**
 * Manage Static Lock tag Interface.
 * Sixteen static lock bits are located in System area. Tag memory can be locked by group of bytes.
 * Default: all bits are 0 --> tag is unlocked.
 * All the bits are set to 1 --> tag is locked and cannot be modified. This action is irreversible.
 */
public class StaticLockType2
{
    /**
     * Used for both the read and the write. The class keeps no copy of the lock bytes, so every
     * check reads the tag again.
     */
    protected Type2Command mType2Command;
    
    /**
     * Constructor
     * @param type2Command:  Type2Command instance to be used
     */
    public StaticLockType2(Type2Command type2Command)
    {
        mType2Command = type2Command;
    }
    
    /**
     * Read the static lock bytes
     * @return two bytes of response
     * @throws STException
     */
    public byte[] readStaticLockBytes() 
            throws STException
    {
        //Static lock bytes are the 2 bytes at address 10
        return mType2Command.readBytes(10, 2);
    }
    
    /**
     * Set the Locking bits corresponding to the static area.
     * Note: Once these bits are '1', they can't be modified by writing a 0 value
     * @throws STException
     */
    public void lockStaticArea() 
            throws STException
    {
        // An extra read before writing: a mixed lock value throws
        // NFC_TYPE2_STATIC_LOCK_INVALID_VALUES from here, and nothing is written.
        if (this.isStaticAreaLocked())
        {
            throw new STException(STException.STExceptionCode.NFC_TYPE2_STATIC_LOCK_LOCKED);
        }
        byte[] dataToWrite = new byte[2];
                
        //Both lock bytes set to 0xFF
        dataToWrite[0] = (byte) 0xFF;
        dataToWrite[1] = (byte) 0xFF;
        
        //Write Static lock bits: all to 1 cannot be re-writable !
        mType2Command.writeBytes(10, dataToWrite);
    }
    
    /**
     * Check if the static areas are locked
     * @return true if the static areas are locked, false if not.
     * @throws STException
     */
    public boolean isStaticAreaLocked()
            throws STException
    {
        byte[] response = this.readStaticLockBytes();
        if ((response[0] == 0x0) && (response[1] == 0x0))
        {
            return false;
        }
        if ((response[0] == (byte) 0xFF) && (response[1] == (byte) 0xFF))
        {
            return true;
        }
        // Any other pattern, e.g. 0x0F 0x00, counts as neither locked nor unlocked and is reported
        // with the raw bytes.
        throw new STException(STException.STExceptionCode.NFC_TYPE2_STATIC_LOCK_INVALID_VALUES, response);
    }


}
