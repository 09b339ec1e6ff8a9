package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * Commands of the NFC Forum Type 2 Tag: READ, WRITE and SECTOR SELECT.
 */
public interface Type2CommandInterface {

	/**
	 * READ (0x30): the 16 bytes of 4 blocks from blockNumber on.
	 */
	byte[] read(byte blockNumber) throws STException;

	/**
	 * WRITE (0xA2): one block of 4 bytes.
	 *
	 * @return the tag's ACK
	 */
	byte[] write(byte blockNumber, byte[] data) throws STException;

	/**
	 * First packet of SECTOR SELECT (0xC2 0xFF), answered by ACK.
	 */
	byte[] sectorSelectCmdPacket1() throws STException;

	/**
	 * Second packet of SECTOR SELECT: the sector number and 3 bytes 0x00. The tag accepts it by not
	 * answering (passive ACK).
	 */
	byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException;

	/**
	 * Both packets of SECTOR SELECT.
	 */
	byte[] sectorSelect(byte sectorNumber) throws STException;
}
