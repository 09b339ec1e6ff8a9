package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * Interface for commands defined by ISO14443A standard.
 * 
 */
public interface Iso14443aCommandInterface {
	
	/**
	 * Perform a reqa command on the NFC Tag
	 * 
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
    byte[] reqA() throws STException;
	
	/**
	 * Perform a wupa command on the NFC Tag
	 * 
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
    byte[] wupA() throws STException;
	
	/**
	 * Perform a hlta command on the NFC Tag
	 * 
	 * @throws STException when received data are not as expected
	 */
	void hltA() throws STException;
	
	/**
	 * Perform an anticollision1 command on the NFC Tag
	 * 
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] anticollision1() throws STException;
	
	/**
	 * Perform an anticollision2 command on the NFC Tag
	 * 
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] anticollision2() throws STException;
	
	/**
	 * Perform an anticollision3 command on the NFC Tag
	 * 
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] anticollision3() throws STException;
	
	/**
	 * Perform a select1 command on the NFC Tag
	 * 
	 * @param uid - UID of the tag
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] select1(byte[] uid) throws STException;

	/**
	 * Perform a select2 command on the NFC Tag
	 * 
	 * @param uid - UID of the tag
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] select2(byte[] uid) throws STException;
	
	/**
	 * Perform a select3 command on the NFC Tag
	 * 
	 * @param uid - UID of the tag
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] select3(byte[] uid) throws STException;
	
	/**
	 * Perform a rats command on the NFC Tag
	 * 
	 * @param fsdi - FSDI
	 * @param cid - CID
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] rats(byte fsdi, byte cid) throws STException;
	
	/**
	 * Perform a rats command on the NFC Tag
	 * 
	 * @param cidFsDi - CID and FSDi
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] rats(byte cidFsDi) throws STException;
	
	/**
	 * Perform a Pps command on the NFC Tag
	 * 
	 * @param cid - CID of the tag
	 * @param pps1 - Pps bytes to write
	 * @return the received data, null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] pps(byte cid, byte[] pps1) throws STException;
	
	/**
	 * Perform the whole process to select an iso14443A tag.
	 * Send the series of 'select1', ... until full UID is retrieved depending on the given uID length.
	 * </p>
	 * 
	 * @param uId - UID of the Tag
	 * @return the received data or null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] iso14443aSelectTag(byte[] uId) throws STException;
	
	/**
	 * Perform the whole process to select an iso14443A tag.
	 * Send the series of 'select1', ... until full UID is retrieved depending on the given uID length.
	 * </p>
	 * 
	 * @param uID - UID of the Tag
	 * @param fsdiCid - FSDi and CID used
	 * @return the received data or null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] iso14443aSelectTag(byte[] uID, byte fsdiCid) throws STException;
	
	/**
	 * Perform the whole process to select an iso14443A tag.
	 * Send the series of 'select1', ... until full UID is retrieved depending on the given uID length.
	 * </p>
	 * 
	 * @param uID - UID of the Tag
	 * @param fsdiCid - FSDi and CID used
	 * @param cid - CID used by the pps command
	 * @param nesPps - Pps bytes
	 * @return the received data or null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] iso14443aSelectTag(byte[] uID, byte fsdiCid, byte cid, byte[] nesPps) throws STException;
	
	/**
	 * Send a deselect command on an iso14443A tag.
	 * </p>
	 * 
	 * @return the received data or null if any
	 * @throws STException when received data are not as expected
	 */
	byte[] deselect() throws STException;

}
