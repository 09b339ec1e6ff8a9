/*
 * Backs an STRegister with one Type 2 block. Reading fetches the block and assembles a 32-bit
 * value least significant byte first; writing turns the value back into four bytes in the same
 * order and writes the block. Only the 32-bit data size is handled, and any other size throws
 * NOT_SUPPORTED in both directions.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Type2Command;

public class STType2Register extends STRegister
{
    protected Type2Command mType2Command;
    /**
     * The block this register lives in; the same number is passed to STRegister as the register
     * address.
     */
    protected int mBlockNumber;

    public STType2Register(Type2Command type2Command, int blockNumber, String registerName, 
            String registerContentDescription, RegisterAccessRights registerAccessRights, 
            RegisterDataSize registerDataSize)
    {
        super(blockNumber, registerName, registerContentDescription, registerAccessRights, registerDataSize);
        mType2Command = type2Command;
        mBlockNumber = blockNumber;
    }

    @Override
    protected int readTagRegisterValue( ) 
            throws STException
    {
        //Read register (start with lower address blocks)
        byte[] response = this.mType2Command.readBlocks(mBlockNumber, 1);

        switch (this.mRegisterDataSize)
        {
            case REGISTER_DATA_ON_32_BITS:
                 // Worked example: block bytes 0x78, 0x56, 0x34, 0x12 become 0x12345678, with byte
                 // 3 most significant. Any length other than 4 throws CMD_FAILED with the raw
                 // response and leaves the cache flag untouched.
                 if (response.length == 4)
                 {
                    //Convert the response to register value according to the register data size
                    mRegisterValue = (Helper.convertByteToUnsignedInt(response[3]) << 24);
                    mRegisterValue += (Helper.convertByteToUnsignedInt(response[2]) << 16);
                    mRegisterValue += (Helper.convertByteToUnsignedInt(response[1]) << 8);
                    mRegisterValue += (Helper.convertByteToUnsignedInt(response[0] ));

                    //Set the cache valid
                    this.mCacheInvalidated = false;
                    return mRegisterValue;

                 } else {
                    throw new STException(STException.STExceptionCode.CMD_FAILED, response);
                 }
            default:
                throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }

    @Override
    protected void writeRegisterValue(int registerValue) 
            throws STException
    {
        byte[] data;
        boolean proprietary = false;
        
        switch (mRegisterDataSize)
        {
            // Mirror of the read: the value 0x12345678 is written as 0x78, 0x56, 0x34, 0x12. The
            // proprietary flag passed to writeBlocks is true only for registers marked
            // REGISTER_READ_WRITE_OTP.
            case REGISTER_DATA_ON_32_BITS:
                //Convert the integer register value to a byte array (32 bits first)
                data = Helper.convertIntTo4BytesHexaFormat(registerValue);
                
                //Reverse the byte array to be LSB first
                data = Helper.reverseByteArray(data);
                
                //proprietary flag set if blocks of register to write are OTP blocks
                proprietary = (mRegisterAccessRights == RegisterAccessRights.REGISTER_READ_WRITE_OTP)?true:false;
                
                //Write register
                this.mType2Command.writeBlocks(mBlockNumber, data, proprietary);
                break;
            default:
                throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }


}
