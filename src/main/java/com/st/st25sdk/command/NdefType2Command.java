package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;
import java.util.List;

/**
 * NDEF message of a Type 2 tag: an NDEF Message TLV (0x03, a 1-byte length, or 0xFF and a 2-byte
 * length) followed by a Terminator TLV. The bytes of the TLVs run past the areas to skip (lock and
 * reserved areas, control TLVs), each given as {first byte address, size in bytes}.
 */
public class NdefType2Command extends Type2Command {

	private static final byte NDEF_MESSAGE_TLV = 0x03;
	/** The T2T area (the TLVs) starts after the 16-byte header */
	private static final int T2T_AREA_FIRST_BYTE_ADDRESS = 16;

	public NdefType2Command(RFReaderInterface readerInterface) {
		super(readerInterface);
	}

	/**
	 * Writes the message as an NDEF Message TLV and a Terminator TLV from startAddress on.
	 */
	public void writeNdefMessage(int startAddress, NDEFMsg msg, List<int[]> areasToSkip) throws STException {
		byte[] tlvs = msg.formatType5();
		writeMappedBytes(mapAddresses(startAddress, 0, tlvs.length, areasToSkip), tlvs);
	}

	/**
	 * @return the message of the NDEF Message TLV at startAddress (an empty message for an empty
	 * TLV), or null when the TLV there is not an NDEF Message TLV
	 */
	public NDEFMsg readNdefMessage(int startAddress, List<int[]> areasToSkip) throws STException {
		byte[] header = readMappedBytes(mapAddresses(startAddress, 0, 4, areasToSkip));
		if (header[0] != NDEF_MESSAGE_TLV) {
			return null;
		}
		int length = header[1] & 0xFF;
		int headerLength = 2;
		if (length == 0xFF) {
			length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			headerLength = 4;
		}
		return new NDEFMsg(readMappedBytes(mapAddresses(startAddress, headerLength, length, areasToSkip)));
	}

	/**
	 * Writes data at byteAddress of the TLVs area: the T2T area without the areas to skip.
	 */
	public void writeBytesInTlvsArea(int byteAddress, byte[] data, List<int[]> areasToSkip) throws STException {
		writeMappedBytes(mapAddresses(T2T_AREA_FIRST_BYTE_ADDRESS, byteAddress, data.length, areasToSkip), data);
	}

	/**
	 * Reads nbOfBytesToRead bytes at byteAddress of the TLVs area: the T2T area without the areas to
	 * skip.
	 */
	public byte[] readBytesFromTlvsArea(int byteAddress, int nbOfBytesToRead, List<int[]> areasToSkip) throws STException {
		return readMappedBytes(mapAddresses(T2T_AREA_FIRST_BYTE_ADDRESS, byteAddress, nbOfBytesToRead, areasToSkip));
	}

	/**
	 * @return the addresses of the size bytes that follow, from address on and past the areas to
	 * skip, the first offset bytes
	 */
	private static int[] mapAddresses(int address, int offset, int size, List<int[]> areasToSkip) {
		int[] addresses = new int[size];
		for (int i = -offset; i < size; address++) {
			if (!isInAreas(address, areasToSkip)) {
				if (i >= 0) {
					addresses[i] = address;
				}
				i++;
			}
		}
		return addresses;
	}

	private static boolean isInAreas(int address, List<int[]> areasToSkip) {
		if (areasToSkip != null) {
			for (int[] area : areasToSkip) {
				if ((address >= area[0]) && (address < area[0] + area[1])) {
					return true;
				}
			}
		}
		return false;
	}

	private byte[] readMappedBytes(int[] addresses) throws STException {
		byte[] data = new byte[addresses.length];
		if (addresses.length > 0) {
			byte[] span = readBytes(addresses[0], addresses[addresses.length - 1] - addresses[0] + 1);
			for (int i = 0; i < addresses.length; i++) {
				data[i] = span[addresses[i] - addresses[0]];
			}
		}
		return data;
	}

	/**
	 * Writes the bytes at their addresses; only the blocks that hold one of them are written.
	 */
	private void writeMappedBytes(int[] addresses, byte[] data) throws STException {
		int firstBlock = addresses[0] / getBlockSize();
		int lastBlock = addresses[addresses.length - 1] / getBlockSize();
		byte[] blocks = readBlocks(firstBlock, lastBlock - firstBlock + 1);
		boolean[] blockHoldsData = new boolean[lastBlock - firstBlock + 1];
		for (int i = 0; i < addresses.length; i++) {
			int index = addresses[i] - firstBlock * getBlockSize();
			blocks[index] = data[i];
			blockHoldsData[index / getBlockSize()] = true;
		}
		for (int i = 0; i < blockHoldsData.length; i++) {
			if (blockHoldsData[i]) {
				writeBlocks(firstBlock + i, Arrays.copyOfRange(blocks, i * getBlockSize(), (i + 1) * getBlockSize()));
			}
		}
	}
}
