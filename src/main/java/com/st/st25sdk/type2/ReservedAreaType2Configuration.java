/*
 * Decodes a Memory Control TLV into the first byte address and the size of a reserved memory area.
 * It uses the same nibble layout and offset rule as the Lock Control TLV, but reads no
 * bytes-per-bit nibble.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

/**
 * Reserved area configuration file
 */
public class ReservedAreaType2Configuration 
{
    int mRaFirstByteAddress;
    int mRaSize;

    /**
     * Only type 2, length 3, three value bytes and a total size of 5 are accepted; anything else
     * throws BAD_PARAMETER.
     */
    public ReservedAreaType2Configuration(ControlTlv memoryControlTlv)
            throws STException 
    {
        if (memoryControlTlv.getTlvSize() !=  5)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (memoryControlTlv.getType() !=  2)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (memoryControlTlv.getLength() !=  3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (memoryControlTlv.getValue().length !=  3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int mosRA, mRaFirstMajorOffset, mRaFirstMinorOffset, mRaMajorOffsetSize;

        byte[] memoryControlTlvBytes = memoryControlTlv.getValue();

        //FirstByte: mRaFirstMajorOffset is bits[4-7] and mRaFirstMinorOffset is bits[0-3]
        mRaFirstMajorOffset = (((memoryControlTlvBytes[0] & 0xF0) >> 4) & 0xFF);
        mRaFirstMinorOffset = (memoryControlTlvBytes[0] & 0x0F);

        //ThirdByte: major offset size exponent is bits[0-3]
        mosRA = (memoryControlTlvBytes[2] & 0x0F);
        // Exponents outside 2..15 are rejected, so the major offset size ranges from 4 to 32768
        // bytes.
        if ((mosRA < 2) || (mosRA > 15))
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        mRaMajorOffsetSize = (1 << mosRA);
        // Worked example for value bytes 0x3C, 0x00, 0x03: major 3, minor 12, major size 1 << 3 =
        // 8, giving address 3 * 8 + 12 = 36. The zero size byte below then becomes 256.
        mRaFirstByteAddress = (mRaFirstMajorOffset * mRaMajorOffsetSize + mRaFirstMinorOffset);

        //SecondByte: mRaSize
        mRaSize = (memoryControlTlvBytes[1] & 0xFF);
        // Zero encodes 256 bytes, one more than an unsigned byte can hold.
        if (mRaSize == 0)
        {
            mRaSize = 256;
        }
    }

    public int getRaFirstByteAddress()
    {
        return mRaFirstByteAddress;
    }

    public int getRaSize()
    {
        return mRaSize;
    }
}
