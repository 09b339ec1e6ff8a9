package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * Implements the commands of the NFC Forum Type 2 Tag (blocks of 4 bytes) and the block and byte
 * read/write helpers built on them. The frames go as ISO 14443-A standard frames (with CRC).
 */
public class Type2Command implements Type2CommandInterface {

	public static final byte TYPE2_CMD_READ = (byte) 0x30;
	public static final byte TYPE2_CMD_WRITE = (byte) 0xA2;
	public static final byte TYPE2_CMD_SECTOR_SELECT = (byte) 0xC2;
	public static final byte TYPE2_ACK = (byte) 0x0A;

	private static final int BLOCK_SIZE = 4;
	private static final int READ_DATA_SIZE = 16;

	protected RFReaderInterface mReaderInterface;

	public Type2Command(RFReaderInterface readerInterface) {
		mReaderInterface = readerInterface;
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int getReadDataSize() {
		return READ_DATA_SIZE;
	}

	public int getWriteDataSize() {
		return BLOCK_SIZE;
	}

	private byte[] transceive(String commandName, byte[] frame) throws STException {
		return mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
	}

	private static byte[] checkAck(byte[] response) throws STException {
		if ((response.length != 1) || (response[0] != TYPE2_ACK)) {
			throw new STException(STException.STExceptionCode.CMD_FAILED, response);
		}
		return response;
	}

	@Override
	public byte[] read(byte blockNumber) throws STException {
		byte[] response = transceive("type2_read", new byte[] { TYPE2_CMD_READ, blockNumber });
		if (response.length != READ_DATA_SIZE) {
			// a NAK
			throw new STException(STException.STExceptionCode.CMD_FAILED, response);
		}
		return response;
	}

	@Override
	public byte[] write(byte blockNumber, byte[] data) throws STException {
		return write(blockNumber, data, false);
	}

	/**
	 * WRITE of one block. A Type2Command knows no OTP block and ignores allowWriteOfOtpBlocks;
	 * Type2CustomCommand checks it.
	 */
	public byte[] write(byte blockNumber, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		byte[] frame = new byte[2 + BLOCK_SIZE];
		frame[0] = TYPE2_CMD_WRITE;
		frame[1] = blockNumber;
		System.arraycopy(data, 0, frame, 2, BLOCK_SIZE);
		return checkAck(transceive("type2_write", frame));
	}

	@Override
	public byte[] sectorSelectCmdPacket1() throws STException {
		return checkAck(transceive("type2_sectorSelect1", new byte[] { TYPE2_CMD_SECTOR_SELECT, (byte) 0xFF }));
	}

	@Override
	public byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException {
		byte[] response;
		try {
			response = transceive("type2_sectorSelect2", new byte[] { sectorNumber, 0x00, 0x00, 0x00 });
		} catch (STException e) {
			if (e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE) {
				// passive ACK: the tag accepts the sector by not answering
				return new byte[0];
			}
			throw e;
		}
		// any answer is a NAK
		throw new STException(STException.STExceptionCode.CMD_FAILED, response);
	}

	@Override
	public byte[] sectorSelect(byte sectorNumber) throws STException {
		sectorSelectCmdPacket1();
		return sectorSelectCmdPacket2(sectorNumber);
	}

	/**
	 * @return sizeInBlocks blocks from firstBlockAddress on, read 4 blocks per READ
	 */
	public byte[] readBlocks(int firstBlockAddress, int sizeInBlocks) throws STException {
		byte[] data = new byte[sizeInBlocks * BLOCK_SIZE];
		for (int offset = 0; offset < data.length; offset += READ_DATA_SIZE) {
			byte[] response = read((byte) (firstBlockAddress + offset / BLOCK_SIZE));
			System.arraycopy(response, 0, data, offset, Math.min(READ_DATA_SIZE, data.length - offset));
		}
		return data;
	}

	public void writeBlocks(int firstBlockAddress, byte[] data) throws STException {
		writeBlocks(firstBlockAddress, data, false);
	}

	/**
	 * Writes data block after block from firstBlockAddress on; a last partial block is completed
	 * with 0x00.
	 */
	public void writeBlocks(int firstBlockAddress, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
			write((byte) (firstBlockAddress + offset / BLOCK_SIZE), Arrays.copyOfRange(data, offset, offset + BLOCK_SIZE), allowWriteOfOtpBlocks);
		}
	}

	public byte[] readBytes(int byteAddress, int sizeInBytes) throws STException {
		int offset = byteAddress % BLOCK_SIZE;
		byte[] data = readBlocks(byteAddress / BLOCK_SIZE, Helper.divisionRoundedUp(offset + sizeInBytes, BLOCK_SIZE));
		return Arrays.copyOfRange(data, offset, offset + sizeInBytes);
	}

	/**
	 * Writes data at any byte address, OTP blocks included: StaticLockType2 writes the static lock
	 * bytes with it.
	 */
	public void writeBytes(int byteAddress, byte[] data) throws STException {
		writeBytes(byteAddress, data, true);
	}

	/**
	 * Writes data at any byte address: the blocks that data fills only in part are read first and
	 * written back with the other bytes unchanged.
	 */
	public void writeBytes(int byteAddress, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		int offset = byteAddress % BLOCK_SIZE;
		byte[] blocks = data;
		if ((offset != 0) || (data.length % BLOCK_SIZE != 0)) {
			blocks = readBytes(byteAddress - offset, Helper.divisionRoundedUp(offset + data.length, BLOCK_SIZE) * BLOCK_SIZE);
			System.arraycopy(data, 0, blocks, offset, data.length);
		}
		writeBlocks(byteAddress / BLOCK_SIZE, blocks, allowWriteOfOtpBlocks);
	}
}
