/*
 * Maps memory addresses to dynamic lock bits and edits a lock-bit buffer held in memory. A
 * DynamicLockType2Configuration fixes how many bits exist and how many bytes each bit guards,
 * counting from address 64; bit i covers 64 + i * size up to 64 + (i + 1) * size - 1. The buffer
 * is LSB first: bit i lives in byte i / 8 at position i % 8. The setter methods change that same
 * array and return it. Nothing here reads or writes the tag, so the caller supplies the buffer and
 * writes it back.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.STException;

public class DynamicLockType2 
{
    /**
     * Supplies the bit count, the buffer length and the bytes per bit; every range and size check
     * reads from it.
     */
    DynamicLockType2Configuration mDynamicLockConfig;

    /**
     * Held by reference, not copied, so setDynamicLockBit and setAllDynamicLockBits change the
     * caller's array directly.
     */
    byte[] mDlaBuffer = null;

    //Static area is max 52 bytes on ST25TV. Static area max unprotectable bytes is 48
    public static final byte STATIC_AREA_MAX_SIZE = (byte) 0x34;
    public static final byte STATIC_AREA_USER_MEMORY_MAX_SIZE = (byte) 0x30;
    /**
     * Addresses below this value are outside dynamic locking and are rejected with BAD_PARAMETER
     * by every address-based method.
     */
    public static final byte FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK = (byte) 0x40; //64

    public DynamicLockType2(DynamicLockType2Configuration dynamicLockConfig, byte[] dlaBuffer)
    {
        mDynamicLockConfig = dynamicLockConfig;
        mDlaBuffer = dlaBuffer;
    }

    /**
     * get the dynamic lock configuration bit array
     * @return an array of 0 and 1 indicating if corresponding block is unlocked or locked.
     */
    public byte[] getDynamicLockBitArray()
            throws STException
    {
        byte[] result;
        // The buffer must exist and have exactly the configured byte count; a shorter or longer
        // array is rejected rather than partly read.
        if ((mDlaBuffer == null) ||(mDlaBuffer.length != mDynamicLockConfig.getDlaNbrBytes()))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        result = new byte[mDynamicLockConfig.getDlaNbrLockBits()];
        for (int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); i++)
        {
            // Isolates bit i % 8 of byte i / 8 and shifts it down to 0 or 1: for i = 10 and
            // mDlaBuffer[1] = 0x04, bit 2 is set, so result[10] is 1.
            result[i] = (byte) ((((mDlaBuffer[i / 8] & 0xFF) & (1 << (i % 8))) >> (i % 8)));
        }

        return result;
    }

    /**
     * get the dynamic lock bit value for  a given memory address
     * @param memoryAddress
     * @return lock bit value: 0: memory unlocked, 1: memory locked
     * @throws STException
     */
    public byte getDynamicLockBitForMemoryAddress(int memoryAddress)throws STException
    {
        if (memoryAddress < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte[] dlaDynamicLockBitArray = this.getDynamicLockBitArray();

        // Throws BAD_PARAMETER if no lock bit covers the address, so the array index below always
        // lies within the bit count.
        int lockBitNumber = getLockBitNumberForMemoryAddress(memoryAddress);


        return dlaDynamicLockBitArray[lockBitNumber];
    }

    /**
     * Check if the memory address is locked
     * @param memoryAddress
     * @return true: address locked, false: address unlocked
     * @throws STException
     */
    public boolean isMemoryAddressLocked(int memoryAddress)throws STException
    {
        byte dlbDynamicLockBitValue = getDynamicLockBitForMemoryAddress(memoryAddress);

        return (dlbDynamicLockBitValue == 1);
    }

    /**
     * set the dynamic lock bit array value to "locked" for a given memory address
     * @param memoryAddress
     * @return updated dlaBuffer
     */
    public byte[] setDynamicLockBit(int memoryAddress)throws STException
    {
        if (memoryAddress < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int lockBitNumber = getLockBitNumberForMemoryAddress(memoryAddress);
        // Sets the bit in place. With 8 bytes per bit, address 0x4B (75) falls in 72..79, which is
        // lock bit 1, so mDlaBuffer[0] gets mask 0x02.
        mDlaBuffer[lockBitNumber / 8] |= (1 << (lockBitNumber % 8));
        return mDlaBuffer;
    }

    /**
     * Lock all the memory addresses by setting all Dynamic Lock Area bits.
     * @return byte[] dlaBuffer: updated buffer of dynamic lock bits
     */
    public byte[] setAllDynamicLockBits()throws STException
    {
        if ((mDlaBuffer == null) ||(mDlaBuffer.length != mDynamicLockConfig.getDlaNbrBytes()))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        for (int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); i++)
        {
            // Only the configured bit count is set, so spare high bits of the last byte are left
            // as they were; e.g. 10 bits set all of byte 0 and bits 0 and 1 of byte 1.
            mDlaBuffer[i / 8] |= (1 << (i % 8));
        }
        return mDlaBuffer;
    }

    /**
     * Check if all Dynamic Lock Area Bits are set
     * @return true if all dynamic lock bits are set, false if not.
     * @throws STException
     */
    public boolean areAllDynamicLockBitsSet()throws STException
    {
        if ((mDlaBuffer == null) ||(mDlaBuffer.length != mDynamicLockConfig.getDlaNbrBytes()))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        for (int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); i++)
        {
            // Checks the same bits that setAllDynamicLockBits sets and ignores any spare bits of
            // the last byte.
            if ((((mDlaBuffer[i / 8] & 0xFF) & (1 << (i % 8)))) != (1 << (i % 8)))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * get the lock bit number for a given address
     * @param memoryAddress
     * @return lock bit number
     * @throws STException
     */
    public int getLockBitNumberForMemoryAddress(int memoryAddress)
            throws STException
    {
        if (memoryAddress < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // Linear scan over the ranges. An address past the last bit's range ends the loop and
        // falls through to BAD_PARAMETER.
        for (int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); i++)
        {
            if ((memoryAddress >= getStartAddressRangeForLockBit(i)) && (memoryAddress <= getEndAddressRangeForLockBit(i)))
            {
                return i;
            }
        }
        throw new STException(STException.STExceptionCode.BAD_PARAMETER);
    }

    /**
     * get the first memory address protected by a lock bit
     * @param lockBitNumber
     * @return first memory address of the range
     */
    public int getStartAddressRangeForLockBit(int lockBitNumber)
    {
        // With 8 bytes per bit, bit 0 starts at 64, bit 1 at 72 and bit 5 at 104.
        return (FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK + (lockBitNumber * mDynamicLockConfig.getDlaNbrBytesLockedPerBit()));
    }

    /**
     * get the last memory address protected by a lock bit
     * @param lockBitNumber
     * @return last memory address of the range
     */
    public int getEndAddressRangeForLockBit(int lockBitNumber)
    {
        // Ranges are inclusive and contiguous: with 8 bytes per bit, bit 1 ends at 79, just before
        // bit 2 starts at 80.
        return (getStartAddressRangeForLockBit(lockBitNumber) + mDynamicLockConfig.getDlaNbrBytesLockedPerBit() - 1);
    }

    /**
     * set the Dynamic Lock Area buffer
     * @param dlaBuffer
     */
    public void setDlaBuffer(byte[] dlaBuffer)
    {
        // Replaces the buffer without validation; its length is checked only when a method that
        // requires it runs.
        mDlaBuffer = dlaBuffer;
    }

    /**
     *
     * @return stored DlaBuffer
     */
    public byte[] getDlaBuffer()
    {
        return mDlaBuffer;
    }
}
