package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * Writes NFC Forum Type 5 tag memory with the ISO 15693 block commands.
 */
public class NdefType5Command {

	public static final byte ISO15693_CMD_READ_SINGLE_BLOCK = (byte) 0x20;
	public static final byte ISO15693_CMD_WRITE_SINGLE_BLOCK = (byte) 0x21;

	protected RFReaderInterface mReaderInterface;
	protected byte[] mUid;
	protected byte mFlag;
	protected int mNbrOfBytesPerBlock;

	/**
	 * @param readerInterface the reader to send the commands with
	 * @param uid the tag's UID, MSB first
	 * @param flagByte the request flags
	 * @param nbrOfBytesPerBlock the tag's block size
	 */
	public NdefType5Command(RFReaderInterface readerInterface, byte[] uid, byte flagByte, int nbrOfBytesPerBlock) {
		mReaderInterface = readerInterface;
		mUid = uid;
		mFlag = flagByte;
		mNbrOfBytesPerBlock = nbrOfBytesPerBlock;
	}

	// Format : flags, 0x20, [UID], block number
	// Response : flags, block data
	public byte[] readSingleBlock(int blockAddress, byte flags, byte[] uid) throws STException {
		byte[] response = Iso15693CustomCommand.transceive(mReaderInterface, "readSingleBlock", flags,
				new byte[] { ISO15693_CMD_READ_SINGLE_BLOCK }, uid, (byte) blockAddress);
		// With the Option flag, a block security status byte comes before the data
		return Arrays.copyOfRange(response, response.length - mNbrOfBytesPerBlock, response.length);
	}

	/**
	 * Writes the data from firstBlockAddress on, one WRITE SINGLE BLOCK per block (flags, 0x21,
	 * [UID], block number, block data); a short last block is padded with 0.
	 *
	 * @param uid the UID of the tag, or null to send the frames non-addressed
	 */
	public void writeBlocks(int firstBlockAddress, byte[] data, byte flags, byte[] uid) throws STException {
		int nbrOfBlocks = Helper.divisionRoundedUp(data.length, mNbrOfBytesPerBlock);
		for (int i = 0; i < nbrOfBlocks; i++) {
			byte[] parameters = new byte[1 + mNbrOfBytesPerBlock];
			parameters[0] = (byte) (firstBlockAddress + i);
			int offset = i * mNbrOfBytesPerBlock;
			System.arraycopy(data, offset, parameters, 1, Math.min(mNbrOfBytesPerBlock, data.length - offset));
			Iso15693CustomCommand.transceive(mReaderInterface, "writeSingleBlock", flags,
					new byte[] { ISO15693_CMD_WRITE_SINGLE_BLOCK }, uid, parameters);
		}
	}

	/**
	 * Writes the data at byteAddress: only the blocks the bytes touch are written, and the other
	 * bytes of a partly written block are kept by reading it first.
	 *
	 * @param uid the UID of the tag, or null to send the frames non-addressed
	 */
	public void writeBytes(int byteAddress, byte[] data, byte flags, byte[] uid) throws STException {
		int firstBlock = byteAddress / mNbrOfBytesPerBlock;
		int endAddress = byteAddress + data.length;
		int nbrOfBlocks = Helper.divisionRoundedUp(endAddress, mNbrOfBytesPerBlock) - firstBlock;
		byte[] buffer = new byte[nbrOfBlocks * mNbrOfBytesPerBlock];

		if (byteAddress % mNbrOfBytesPerBlock != 0) {
			byte[] block = readSingleBlock(firstBlock, flags, uid);
			System.arraycopy(block, 0, buffer, 0, mNbrOfBytesPerBlock);
		}
		if (endAddress % mNbrOfBytesPerBlock != 0 && (nbrOfBlocks > 1 || byteAddress % mNbrOfBytesPerBlock == 0)) {
			byte[] block = readSingleBlock(firstBlock + nbrOfBlocks - 1, flags, uid);
			System.arraycopy(block, 0, buffer, buffer.length - mNbrOfBytesPerBlock, mNbrOfBytesPerBlock);
		}
		System.arraycopy(data, 0, buffer, byteAddress - firstBlock * mNbrOfBytesPerBlock, data.length);
		writeBlocks(firstBlock, buffer, flags, uid);
	}
}
