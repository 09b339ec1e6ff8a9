package com.st.st25sdk.command;

import com.st.st25sdk.STException;

import java.util.List;

/**
 * ISO14443B Command
 */
public interface Iso14443bCommandInterface {

	/**
	 *  REQB command: Standard frame
	 */
	public byte[] reqB(byte afi, byte param) throws STException;

	/**
	 *  WUPB command: Standard frame
	 */
	public byte[] wupB(byte afi, byte param) throws STException;

	/**
	 * ISO14443-B - Select / ATTRIB command
	 */
	public byte[] attriB(byte[] param14443b) throws STException;

	/**
	 * ISO14443B - HLTB command: Standard frame
	 */
	public void hltB(byte[] pupi) throws STException;
	
	/**
	 * ISO14443-B - Slot Marker command
	 */
	public byte[] slotMarker(byte slotNumber) throws STException;
	
	/**
	 * ISO14443-B - DESELECT command: Standard frame
	 */
	public byte[] deselect() throws STException;
	
	/**
	 * Detect the ISO14443B tags
	 * 
	 * @return List of PUPI
	 * @exception STException
	 */
	public List<String> anticollision_iso14443b() throws STException;
}
