package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * Implements all common commands specified in the ISO/IEC JTC1 18092
 * Type 3 specification
 * <p>
 * this class also provides utility functions to read / write in blocks
 */
public class Type3Command implements Type3CommandInterface {

    /* Default block size in bytes is 16*/
    public static final int T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK = 16;
    private int mBlockSizeInBytes = T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK;
    protected RFReaderInterface.TransceiveMode transceiveMode;
    private RFReaderInterface mReaderInterface;

    /**
     * Constructor
     *
     * @param aReaderInterface : Reader interface to which apply commands
     */
    public Type3Command(RFReaderInterface aReaderInterface) {
        mReaderInterface = aReaderInterface;
        mBlockSizeInBytes = T3T_DEFAULT_NBR_OF_BYTES_PER_BLOCK;
    }

    /**
     * Get block size in bytes for the tag
     *
     * @return block size in bytes
     */
    public int getBlockSize() {
        return mBlockSizeInBytes;
    }

    // Type3 Command codes
    public static final byte TYPE3_SENSF_REQUEST_CMD = (byte) 0x00;
    public static final byte TYPE3_SENSF_RESPONSE_CODE = (byte) 0x01;
    public static final byte TYPE3_CHECK_REQUEST_CMD = (byte) 0x06;
    public static final byte TYPE3_CHECK_RESPONSE_CODE = (byte) 0x07;
    public static final byte TYPE3_UPDATE_REQUEST_CMD = (byte) 0x08;
    public static final byte TYPE3_UPDATE_RESPONSE_CODE = (byte) 0x09;

    public static final int TYPE3_CHECK_RESPONSE_FRAME_HEADER_LENGTH = 12;

    // A response error code of an ISO18092 Type 3 command contains 2 status flags (status_flag1 and a status_flag2)
    private static final int TYPE3_CHECK_RESPONSE_FLAG1_BYTE_NUMBER = 9;
    private static final int TYPE3_CHECK_RESPONSE_FLAG2_BYTE_NUMBER = 10;

    /**
     * Transmits a SENSF_REQ frame to collect a SENSF_RES frame.
     *
     * @param systemCode           : system code from array of bytes : byte_H | byte_L.
     * @param requestCode          : request code indicates 0 or 01 - system code or additional information exchange.
     * @param timeSlotNumberCode   : Time Slot Number Request. This parameter indicates the number of slots that is required to collect SENSF_RES response packets. Values: 00 or 01 or 03 or 07 or 0F.
     * @return SENSF_RES packet including POL_RES (response code + NFCID2 + PAD) or NO TAG response but no error response code.
     * @throws STException:Bad parameter - transmit frame error - no tag
     */
    @Override
    public byte[] sensF(byte[] systemCode, byte requestCode, byte timeSlotNumberCode) throws STException {
        String commandName = "type3_sensF";

        if (!(timeSlotNumberCode == (byte) 0x00 || timeSlotNumberCode == (byte) 0x01 || timeSlotNumberCode == (byte) 0x03 || timeSlotNumberCode == (byte) 0x07 || timeSlotNumberCode == (byte) 0x0F))
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        else if (systemCode == null) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        } else {
            byte[] frame = new byte[3 + systemCode.length]; //CMD code + systemCode + requestCode + timeSlotNumberCode
            int idx = 0;
            frame[idx++] = TYPE3_SENSF_REQUEST_CMD;
            System.arraycopy(systemCode, 0, frame, idx, systemCode.length);
            idx += systemCode.length;
            frame[idx++] = requestCode;
            frame[idx] = timeSlotNumberCode;

            //transceive
            return mReaderInterface.transceive(null, commandName, frame);
        }
    }

    /**
     * Check will read data block(s) as indicated by 2 byte Service Code
     * and 2 byte Block Number in the list for the passed Service.
     * System Code and Manufacturer ID(= NFCId2) should be obtained from the before.
     *
     * @param nfcId2   : Manufacturer ID(= NFCId2)
     * @param services : Service code list as specified in TS 102 622 requirement REQ_024
     * @param blocks   : Block list as specified in TS 102 622 requirement REQ_024
     * @return the data blocks begin with response code to the NFCId2
     * @throws STException:             Bad parameter - Transfer exception - Proprietary Error Conditions
     *                                  - Feature is not used - Out of Sequence - Access denied
     *                                  - No Tag- RF Transmission Error - RF Reception Error
     *                                  - WriteError
     */
    @Override
    public byte[] check(byte[] nfcId2, int[] services, int[] blocks) throws STException {
        String cmdName = "type3_check";
        byte[] frame;
        int idx;

        if (nfcId2 == null || services == null || blocks == null) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        } else {
            frame = new byte[3 + nfcId2.length + services.length * 2 + blocks.length * 2];
            idx = 0;
            frame[idx++] = TYPE3_CHECK_REQUEST_CMD;
            System.arraycopy(nfcId2, 0, frame, idx, nfcId2.length);
            idx += nfcId2.length;
            //service code
            frame[idx++] = (byte) services.length;
            for (int serviceCode : services) {
                System.arraycopy(Helper.convertIntTo2BytesHexaFormat(serviceCode), 0, frame, idx, 2);
                idx += 2;
            }
            frame[idx++] = (byte) blocks.length;
            for (int blockCode : blocks) {
                System.arraycopy(Helper.convertIntTo2BytesHexaFormat(blockCode), 0, frame, idx, 2);
                idx += 2;
            }
            //transceive
            return this.transceive(cmdName, frame);
        }
    }

    /**
     * Update data block(s) as indicated by 2 byte Service Code
     * and 2 byte Block Number in the list for the passed Service.
     * System Code and Manufacturer ID(= NFCId2) should be obtained from SENSF_REQquest
     *
     * @param nfcId2      : IDm manufacturer ID
     * @param serviceCode : service code as specified in TS 102 622 requirement REQ_024
     * @param blockCode   : block code as specified in TS 102 622 requirement REQ_024
     * @param blockData: data block(s) as specified in TS 102 622 requirement REQ_024
     * @return Status flag from the response code to the IDm
     * @throws STException:             Bad parameter - Transfer exception - Proprietary Error Conditions
     *                                  - Feature is not used - Out of Sequence - Access denied
     *                                  - No Tag - RF Transmission Error - RF Reception Error
     *                                  - WriteError
     */
    @Override
    public byte[] update(byte[] nfcId2, int[] serviceCode, int[] blockCode, byte[] blockData) throws STException {

        String cmdName = "type3_update";
        byte[] frame;
        int idx;

        if ((nfcId2 == null) || (serviceCode == null) || (blockCode == null) || (blockData == null)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        } else {
            frame = new byte[3 + nfcId2.length + serviceCode.length * 2 + blockCode.length * 2 + blockData.length];
            idx = 0;
            frame[idx++] = TYPE3_UPDATE_REQUEST_CMD;
            System.arraycopy(nfcId2, 0, frame, idx, nfcId2.length);
            idx += nfcId2.length;
            frame[idx++] = (byte) serviceCode.length;
            for (int servCode : serviceCode) {
                System.arraycopy(Helper.convertIntTo2BytesHexaFormat(servCode), 0, frame, idx, 2);
                idx += 2;
            }
            frame[idx++] = (byte) blockCode.length;
            for (int blCode : blockCode) {
                System.arraycopy(Helper.convertIntTo2BytesHexaFormat(blCode), 0, frame, idx, 2);
                idx += 2;
            }
            System.arraycopy(blockData, 0, frame, idx, blockData.length);

            //transceive
            return this.transceive(cmdName, frame);
        }
    }

    // Helper methods
    /**
     * Check if a Type 3 tag is present in the field
     *
     * @return : NfcID - Manufacture ID (array of 8 bytes for 64 bits)
     * @throws STException "NFC Tag is lost - RF Transmission error"
     */
    public byte[] checkType3TagPresence() throws STException {
        byte[] manufactureID = new byte[8]; //8 bytes for 64 bits

        byte[] systemCode = {(byte) 0xFF, (byte) 0xFF};
        byte[] response = sensF(systemCode, TYPE3_SENSF_RESPONSE_CODE, (byte) 0x03);

        // Response too short
        if (response.length < 9) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }

        System.arraycopy(response, 1, manufactureID, 0, 8);

        return manufactureID;
    }

    /**
     * Read one data block as indicated by its block number.
     *
     * @param nfcId2      Manufacturer ID (= NFCId2) of the tag
     * @param blockNumber Block number of the block you want to read
     * @return 1 block where data bytes are read from the blockNumber
     * @throws STException : Transfer exception - No Tag - RF Transmission Error - RF Reception Error
     */
    public byte[] readBlock(byte[] nfcId2, int blockNumber) throws STException {
        //input services, blocks
        int[] services = {0x0900};
        int[] blocks = {0x8000 + blockNumber};
        //output
        byte[] check_response;
        byte[] readBlockBuffer = new byte[16];

        check_response = check(nfcId2, services, blocks);

        System.arraycopy(check_response, TYPE3_CHECK_RESPONSE_FRAME_HEADER_LENGTH, readBlockBuffer, 0, 16);
        return readBlockBuffer;
    }

    /**
     * Read consecutive blocks.
     *
     * @param nfcId2        Manufacturer ID (= NFCId2) of the tag
     * @param blockFrom     Block number of the first block you want to read.
     * @param nBlockToRead: Number of blocks you want to read.
     * @return bytes read array from block number blockFrom to nBlockToRead
     * @throws STException "Transfer exception - No Tag - RF Transmission Error - RF Reception Error"
     */
    public byte[] readBlocks(byte[] nfcId2, int blockFrom, int nBlockToRead) throws STException {
        int bufferSize = nBlockToRead * mBlockSizeInBytes;
        byte[] buffer = new byte[bufferSize];
        byte[] tmp_buff;
        int nbBlocksRead = 0;
        int blockNumber = blockFrom + nbBlocksRead;

        Arrays.fill(buffer, (byte) 0xFF);

        while (nbBlocksRead < nBlockToRead) {
            tmp_buff = readBlock(nfcId2, blockNumber + nbBlocksRead);

            if (tmp_buff == null) {
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            } else if (tmp_buff.length != mBlockSizeInBytes) {
                throw new STException(STException.STExceptionCode.CMD_FAILED, tmp_buff);
            } else {
                System.arraycopy(tmp_buff, 0, buffer, nbBlocksRead * mBlockSizeInBytes, mBlockSizeInBytes);
                nbBlocksRead++;
            }
        }

        if (nbBlocksRead == 0) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }

        return buffer;
    }

    /**
     * Read any given bytes length.
     *
     * @param nfcId2        Manufacturer ID (= NFCId2) of the tag
     * @param offsetInBytes From where do we read
     * @param sizeInBytes   Number of bytes to be read.
     * @return an stream of bytes read from the selected area
     * @throws STException "Transfer exception - No Tag - RF Transmission Error - RF Reception Error"
     */
    public byte[] readBytes(byte[] nfcId2, int offsetInBytes, int sizeInBytes) throws STException {
        byte[] buffer;
        byte[] tmp_buff;
        byte[] result;
        int blockNumber;
        int nbBlocksInvolved;
        int nbBytesToSkipInFirstBlock;
        int offsetInBytesLimit = offsetInBytes + sizeInBytes - 1;

        if (offsetInBytes < 0 || sizeInBytes <= 0) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        blockNumber = (offsetInBytes) / mBlockSizeInBytes;
        nbBytesToSkipInFirstBlock = (offsetInBytes) % mBlockSizeInBytes;
        nbBlocksInvolved = offsetInBytesLimit / mBlockSizeInBytes - blockNumber + 1;
        buffer = new byte[nbBlocksInvolved * mBlockSizeInBytes];
        Arrays.fill(buffer, (byte) 0xFF);

        tmp_buff = readBlocks(nfcId2, blockNumber, nbBlocksInvolved);

        if (tmp_buff == null) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        } else if (tmp_buff.length != nbBlocksInvolved * mBlockSizeInBytes) {
            throw new STException(STException.STExceptionCode.CMD_FAILED, tmp_buff);
        }

        result = new byte[sizeInBytes];
        System.arraycopy(tmp_buff, nbBytesToSkipInFirstBlock, result, 0, result.length);

        return result;
    }

    /**
     * Write a block at the specified block number.
     *
     * @param nfcId2      Manufacturer ID (= NFCId2) of the tag
     * @param blockNumber Number of the block you want to write to.
     * @param buffer      Byte array of data you want to write to block number blockNumber
     * @return status code from the response block
     * @throws STException : Transfer exception - No Tag - RF Transmission Error - RF Reception Error - Proprietary Error Conditions - Feature is not used - Out of Sequence - Access denied - No Tag - RF Transmission Error - RF Reception Error - WriteError
     */
    public byte[] writeBlock(byte[] nfcId2, int blockNumber, byte[] buffer) throws STException {
        int[] services = {0x0900};
        int[] blocks = {0x8000 + blockNumber};

        return update(nfcId2, services, blocks, buffer);
    }

    /**
     * Write blocks at a specific block number. Data buffer is not necessary block aligned.
     *
     * @param nfcId2         Manufacturer ID (= NFCId2) of the tag
     * @param blockNumberTo  Block number of the first block you wish to write to.
     * @param buffer         Byte array of data you want to copy to the blocks
     * @throws STException   "Transfer exception - No Tag - RF Transmission Error - RF Reception Error" +
     *                       " - Proprietary Error Conditions - Feature is not used - Out of Sequence - Access denied" +
     *                       " - No Tag - RF Transmission Error - RF Reception Error - WriteError"
     */
    public void writeBlocks(byte[] nfcId2, int blockNumberTo, byte[] buffer) throws STException {
        int nbBlocks = Helper.divisionRoundedUp(buffer.length, mBlockSizeInBytes);
        byte[] buff = new byte[nbBlocks * mBlockSizeInBytes];
        Arrays.fill(buff, (byte) 0xFF);
        System.arraycopy(buffer, 0, buff, 0, buffer.length);

        byte[] tmp_buf;
        int nbBlocksWritten = 0;

        while (nbBlocksWritten < nbBlocks) {

            tmp_buf = new byte[mBlockSizeInBytes];
            System.arraycopy(buff, nbBlocksWritten * mBlockSizeInBytes, tmp_buf, 0, mBlockSizeInBytes);

            //write the single block
            writeBlock(nfcId2, blockNumberTo + nbBlocksWritten, tmp_buf);
            nbBlocksWritten++;
        }
    }


    /**
     * Write any length at a specific byte address
     *
     * @param nfcId2        Manufacturer ID (= NFCId2) of the tag
     * @param offsetInBytes byte address to write in
     * @param buffer        Byte array of data you want to write
     * @throws STException "Transfer exception - No Tag - RF Transmission Error - RF Reception Error" +
     *                     " - Proprietary Error Conditions - Feature is not used - Out of Sequence - Access denied" +
     *                     " - No Tag - RF Transmission Error - RF Reception Error - WriteError"
     */
    public void writeBytes(byte[] nfcId2, int offsetInBytes, byte[] buffer) throws STException {
        byte[] buff;
        int offsetInBytesLimit = offsetInBytes + buffer.length - 1;
        int blockNumberFrom;
        int blockNumberTo;
        int nbBytesToSkipInFirstBlock;
        int nbBytesInLastBlock;
        int nbBlocksInvolved;
        if (offsetInBytes < 0) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        blockNumberFrom = offsetInBytes / mBlockSizeInBytes;
        nbBytesToSkipInFirstBlock = offsetInBytes % mBlockSizeInBytes;
        blockNumberTo = offsetInBytesLimit / mBlockSizeInBytes;
        nbBytesInLastBlock = offsetInBytesLimit % mBlockSizeInBytes + 1;
        nbBlocksInvolved = blockNumberTo - blockNumberFrom + 1;
        buff = new byte[nbBlocksInvolved * mBlockSizeInBytes];


        Arrays.fill(buff, (byte) 0xFF);

        // Read the first block
        if (nbBytesToSkipInFirstBlock != 0) {
            byte[] tmp_buff = readBlocks(nfcId2, blockNumberFrom, 1);
            System.arraycopy(tmp_buff, 0, buff, 0, mBlockSizeInBytes);
        }

        // Read the last block
        if (nbBytesInLastBlock != mBlockSizeInBytes) {
            byte[] tmp_buff = readBlocks(nfcId2, blockNumberTo, 1);
            System.arraycopy(tmp_buff, 0, buff, buff.length - mBlockSizeInBytes, mBlockSizeInBytes);
        }

        // Now copy buffer into the buff buffer
        System.arraycopy(buffer, 0, buff, nbBytesToSkipInFirstBlock, buffer.length);
        // writeblocks
        writeBlocks(nfcId2, blockNumberFrom, buff);
    }

    /*  --- Transceive tools ---   */

    /**
     * Transmit a command and receive response
     *
     * @param cmdName Command Name
     * @param frame   : Frame to transmit
     * @return the byte array response from NFC transceive
     * @throws STException "Transfer exception - No Tag - RF Transmission Error - RF Reception Error" + " - Proprietary Error Conditions - Feature is not used - Out of Sequence - Access denied" + " - No Tag - RF Transmission Error - RF Reception Error - WriteError"
     */
    public byte[] transceive(String cmdName, byte[] frame) throws STException {
        byte[] response;

        // Transceive the command and get results
        try {
            response = mReaderInterface.transceive(null, cmdName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        checkIso18092Type3Response(response);

        return response;
    }

    /**
     * Check ISO18092 Type3 response
     *
     * @param response Response array
     * @throws STException "type 3 error retrieving"
     */
    protected void checkIso18092Type3Response(byte[] response) throws STException {
        if (response != null) {
            if (response.length < 11) {
                throw new STException(STException.STExceptionCode.CMD_FAILED, response);
            }
            generateCmdException(response);
        }
    }

    /**
     * Generate adequate exception based on the status fields in the response
     *
     * @param response Response array containing the status flags
     * @throws STException "type 3 error retrieving"
     */
    protected void generateCmdException(byte[] response) throws STException {
        if (response[TYPE3_CHECK_RESPONSE_FLAG1_BYTE_NUMBER] != 0x00) {
            switch (response[TYPE3_CHECK_RESPONSE_FLAG2_BYTE_NUMBER]) {
                case (byte) 0x01: //'Service Code of the 1st Service List is not one or both of the following: "0000h" , "FFFFh"
                case (byte) 0x02: //'Service Code or the service of service Block_List is not "Random Access Read/Write Without Encryption" or not in the sequence in "Service Code List".
                    throw new STException(STException.STExceptionCode.NFC_TYPE3_ERROR_OUT_OF_SCOPE, response);
                case (byte) 0x70: //"Write Fault"
                    throw new STException(STException.STExceptionCode.NFC_TYPE3_ERROR_MEMORY_ERROR, response);
                case (byte) 0x71: //"Number of Writes exceed Maximum Number of Writes"
                    throw new STException(STException.STExceptionCode.NFC_TYPE3_ERROR_EXCESSIVE_WRITES, response);
                default:
                    if ((response[TYPE3_CHECK_RESPONSE_FLAG2_BYTE_NUMBER] & 0xFF) < 0x80)
                        throw new STException(STException.STExceptionCode.NFC_TYPE3_ERROR_RFU, response);
                    else //"Proprietary Error Codes"
                        throw new STException(STException.STExceptionCode.NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS, response);
            }
        }
    }

}
