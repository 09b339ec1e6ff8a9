package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * Interface which declare all Picopass_2k protocol commands
 * This means ACT/ACTALL, identify,
 * etc.
 */
public interface PicopassCommandInterface {

	/**
	 * Format : 00h
	 * Response : No
	 */
	void halt()
	throws STException;

	/**
	 * Format : 0eh
	 * Response : No
	 */
	void act()
	throws STException;

	/**
	 * Format : 0ah
	 * Response : No
	 */
	void actall()
	throws STException;

	/**
	 * Format : 0ch
	 * Response : chip ASN
	 */
	byte[] identify()
	throws STException;

	/**
	 * Format : 01h + Anticollision number or Serial number
	 * @param aSNBorSN
	 */
	byte[] select(byte[] aSNBorSN)
	throws STException;

	/**
	 * Format : 0fh
	 */
	byte[] detect()
	throws STException;

	/**
	 * Format : 0ch + blockAddress
	 * @param address
	 */
	byte[] read(byte address)
	throws STException;

	/**
	 * Format : 06h + blockAddress
	 * Reads 4 blocks starting at blockAddress
	 * @param address
	 */
	byte[] read4(byte address)
	throws STException;

	/**
	 * Format : 04h + BookPage
	 * @param bookPage
	 */
	byte[] pagesel(byte bookPage)
	throws STException;

	/**
	 * Format : 07h + blockAddress + data (Without MAC)
	 * @param address
	 * @param data
	 */
	byte[] update(byte address, byte[] data)
	throws STException;

	/**
	 * Format : 07h + blockAddress + data + MAC
	 * @param address
	 * @param data
	 * @param sign
	 */
	byte[] update(byte address, byte[] data, byte[] sign)
	throws STException;

	/**
	 * Format : 08h (with optional Kc bit) + blockAddress
	 * @param address
	 * @param isKc
	 */
	byte[] readCheck(byte address, boolean isKc)
	throws STException;

	/**
	 * Format : 05h + Reader_Challenge + Reader_MAC
	 * @param challenge
	 * @param readerSignature
	 */
	byte[] check(byte[] challenge, byte[] readerSignature)
	throws STException;

	/**
	 * Execute all required commands to select an Picopass_2k tag.
	 *
	 * Internally, the picopass_2k commands "actall", "act", "identify", and "select" are issued.
	 * @return The response of the "select" command.
	 */
	byte[] selectPicopassTag()
	throws STException;

}
