/*
 * Derives a dynamic lock layout: the first byte address of the lock-bit area, the number of lock
 * bits, the bytes guarded per bit and the bytes needed to hold the bits. One constructor computes
 * these from a T2T user area size with fixed rules; the other decodes the three value bytes of a
 * Lock Control TLV. Both only fill fields, which DynamicLockType2 reads back through the getters.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

/**
 * 	Dynamic lock configuration file: 3 bytes Address of Lock bits in User Memory, Number of Lock bits,
	Number of bytes locked per Lock bit
 */
public class DynamicLockType2Configuration
{
    int mBytesLockedPerLockBit;
    int mDlaFirstByteAddress;
    int mDlaNbrLockBits;
    int mDlaNbrBytes;

    /**
     * Worked example for t2tAreaSize 128: 8 bytes per bit, (128 - 48) / 8 = 10 lock bits, ((10 -
     * 1) / 8) + 1 = 2 bytes, and the first DLA byte at 144. The division drops remainders, so 130
     * also gives 10 bits.
     */
    public DynamicLockType2Configuration(int t2tAreaSize)
            throws STException
    {
        //check the T2T memory area size
        //It should be > STATIC_AREA_USER_MEMORY_MAX_SIZE because on Type 2 Tag, the first 48 bytes are not managed by Dynamic Lock tag, whatever the tag part size
        if (t2tAreaSize <= DynamicLockType2.STATIC_AREA_USER_MEMORY_MAX_SIZE)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        //nbrBytesLockedPerLockBit: 8 bytes
        mBytesLockedPerLockBit = 8;
        //dlaFirstByteAddress position: DLA bits are at the end of dynamic area so starts after the static area (16Bytes for ST25TV)
        mDlaFirstByteAddress = (t2tAreaSize + 16);
        //nbrLockBit: ((tag part size - static area) / 8)
        mDlaNbrLockBits = ((t2tAreaSize - DynamicLockType2.STATIC_AREA_USER_MEMORY_MAX_SIZE) / mBytesLockedPerLockBit);
        //nbrBytes: is ceil(nbrLockBit / 8)
        mDlaNbrBytes = ((mDlaNbrLockBits - 1) / 8) + 1;

    }

    /**
     * The TLV must be type 1 with length 3 and three value bytes, and its total size must be 5;
     * any mismatch throws BAD_PARAMETER before decoding.
     */
    public DynamicLockType2Configuration(ControlTlv lockControlTlv)
            throws STException
    {
        if (lockControlTlv.getTlvSize() !=  5)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (lockControlTlv.getType() != 1)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (lockControlTlv.getLength() !=  3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (lockControlTlv.getValue().length !=  3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte[] lockControlTlvBytes = lockControlTlv.getValue();
        int mosDLA, mBytesLockedPerLockBitIndex, mDlaFirstMajorOffset, mDlaFirstMinorOffset, mDlaMajorOffsetSize;

        //FirstByte: mDlaFirstMajorOffset is bits [4-7] and mDlaFirstMinorOffset is bits[0-3]
        mDlaFirstMajorOffset = (((lockControlTlvBytes[0] & 0xF0) >> 4) & 0xFF);
        mDlaFirstMinorOffset = (lockControlTlvBytes[0] & 0x0F);

        //SecondByte: mDlaNbrLockBits
        mDlaNbrLockBits = (lockControlTlvBytes[1] & 0xFF);
        if (mDlaNbrLockBits == 0)
        {
            // A zero count byte encodes 256 lock bits, since one unsigned byte only reaches 255.
            mDlaNbrLockBits = 256;
        }

        //ThirdByte: mosDLA  is bits [0-3] and mBytesLockedPerLockBitIndex  is bits [4-7]
        mosDLA = (lockControlTlvBytes[2] & 0x0F);
        // The major offset exponent is accepted only in 2..15, giving a major offset size from 4
        // to 32768 bytes.
        if ((mosDLA < 2) || (mosDLA > 15))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        mBytesLockedPerLockBitIndex = (((lockControlTlvBytes[2] & 0xF0) >> 4) & 0xFF);
        // The bytes-per-bit exponent is accepted only in 2..10, giving 4 to 1024 bytes guarded per
        // lock bit.
        if ((mBytesLockedPerLockBitIndex < 2) || (mBytesLockedPerLockBitIndex > 10))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        mBytesLockedPerLockBit = (1 << mBytesLockedPerLockBitIndex);
        // Rounded up, as in the other constructor: 16 bits give 2 bytes and 12 bits give 2.
        mDlaNbrBytes = ((mDlaNbrLockBits - 1) / 8) + 1;
        mDlaMajorOffsetSize = (1 << mosDLA);

        // Worked example for value bytes 0x4A, 0x10, 0x44: major 4, minor 10, 16 lock bits, major
        // size 1 << 4 = 16 and 16 bytes per bit. The first DLA byte is 4 * 16 + 10 = 74, with 2
        // DLA bytes.
        mDlaFirstByteAddress = (mDlaFirstMajorOffset * mDlaMajorOffsetSize + mDlaFirstMinorOffset);
    }

    public int getDlaFirstByteAddress()
    {
        return mDlaFirstByteAddress;
    }

    public int getDlaNbrBytesLockedPerBit()
    {
        return mBytesLockedPerLockBit;
    }

    public int getDlaNbrLockBits()
    {
        return mDlaNbrLockBits;
    }

    public int getDlaNbrBytes()
    {
        return mDlaNbrBytes;
    }
}
