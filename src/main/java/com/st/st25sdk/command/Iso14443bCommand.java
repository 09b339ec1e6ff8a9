package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manage all ISO14443-B command
 */
public class Iso14443bCommand implements Iso14443bCommandInterface {
	protected RFReaderInterface mReaderInterface;
	
	// Public constant values
	public static final byte ISO14443B_CMD_REQB_WUPB    = 0x05; // Request / Wakeup
	public static final byte ISO14443B_CMD_HLTB         = 0x50; // Halt
	public static final byte ISO14443B_CMD_SLOT_MARKER  = 0x05; // Slot Marker
	public static final byte ISO14443B_ATQB_1ST_RESPONSE_BYTE = 0x50; // First Response ATQB Byte
	public static final byte ISO14443B_CMD_ATTRIB     	= 0x1D; // Select in ISO14443-B
	public static final byte ISO14443B_CMD_DESELECT    	= (byte) 0xC2; // Deselect in ISO14443-B

	protected iso14443bFrameMode mFrameMode;
		
	// Public enums
	/**
	 * Frame modes used for ISO14443-B commands
	 */
	public enum iso14443bFrameMode {
		ISO14443B_STANDARD_FRAME
	}
	
	//-------------------------------------------
	// Constructor
	//-------------------------------------------
	
	/**
	 * Constructor 
	 * Instantiate the ISO14443B Type B protocol
	 */
	public Iso14443bCommand(RFReaderInterface reader){
		mReaderInterface = reader;
	}
	
	/*------------------------------------
	   Public Functions
	-----------------------------------*/
	
	/**
	 *  REQB command: Standard frame
	 */
	@Override
	public byte[] reqB(byte afi, byte param) throws STException {
		String commandName = "reqB";
		byte[] cmdPacket = new byte[3];
		cmdPacket[0] = ISO14443B_CMD_REQB_WUPB;
		cmdPacket[1] = afi;
		cmdPacket[2] = (byte) (param & (byte) (~0x08));
		
		try {
			return mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 *  WUPB command: Standard frame
	 */
	@Override
	public byte[] wupB(byte afi, byte param) throws STException {
		String commandName = "wupB";
		byte[] cmdPacket = new byte[3];
		cmdPacket[0] = ISO14443B_CMD_REQB_WUPB;
		cmdPacket[1] = afi;
		cmdPacket[2] = (byte) (param | (byte) 0x08);
		
		try {
			return mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw (e instanceof STException) ? (STException) e : new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 * ISO14443B - HLTB command: Standard frame
	 */
	@Override
	public void hltB(byte[] pupi) throws STException {
		String commandName = "hltB";
		byte[] cmdPacket = new byte[1 + pupi.length];
		cmdPacket[0] = ISO14443B_CMD_HLTB;
		System.arraycopy(pupi, 0, cmdPacket, 1, pupi.length);
		
		try {
			mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 * ISO14443-B - Slot Marker command
	 */
	@Override
	public byte[] slotMarker(byte slotNumber) throws STException {
		String commandName = "slotMarker";
		byte[] cmdPacket = new byte[1];
		cmdPacket[0] = (byte) (ISO14443B_CMD_SLOT_MARKER | ((slotNumber << 4) & 0xF0));
		
		try {
			return mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw (e instanceof STException) ? (STException) e : new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 * ISO14443-B - Select / ATTRIB command
	 */
	@Override
	public byte[] attriB(byte[] param14443b) throws STException {
		String commandName = "attriB";
		byte[] cmdPacket = new byte[1 + param14443b.length];
		cmdPacket[0] = ISO14443B_CMD_ATTRIB;
		System.arraycopy(param14443b, 0, cmdPacket, 1, param14443b.length);
		
		try {
			return mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 * ISO14443-B - DESELECT command: Standard frame
	 */
	@Override
	public byte[] deselect() throws STException {
		String commandName = "deselectB";
		byte[] cmdPacket = new byte[1];
		cmdPacket[0] = ISO14443B_CMD_DESELECT;
		
		try {
			return mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, cmdPacket);
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);			
		}
	}
	
	/**
	 * Manage ISO14443B tag selection
	 * 
	 * First try to send 'Request/Wakeup' command, if the wanted tag doesn't answer, send 'Slot Marker' command for each time slot until it answers
	 */
	public byte[] iso14443bSelectTag(byte[] selectPupi) throws STException {
		byte[] param14443b = new byte[8];
		byte[] response = null;
		byte[] pupi = null;
		
		try {
			// Try REQB/WUPB command
			response = wupB((byte) 0x00, (byte) 0x04);
			if (response != null && response.length > 5
				&& response[0] == ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
				// Check the tag PUPI match with the one we are looking for
				pupi = Arrays.copyOfRange(response, 1, 5);
				if (Arrays.equals( selectPupi, pupi)) {
					// Found the tag we are looking for, so now select it
					System.arraycopy(selectPupi, 0, param14443b, 0, 4);
					param14443b[4] = (byte) 0x00 ; // Param 1: EOF/SOF
					param14443b[5] = (byte) 0x08 ; // Param 2: Max Frame Size
					param14443b[6] = (byte) 0x01 ; // Param 3
					param14443b[7] = (byte) 0x00 ; // Param 4: CID
					return attriB(param14443b);
				}
			}
		}
		catch (STException e) {
			// If no response, then just continue to Slot Marker command, otherwise rethrow 
	 		if ((e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE) && (e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD)) {
	        	throw e;
	        }
		}
		
        // If the tag was not found, send Slot Marker command to each time slot
        for (byte slot_number=1 ; slot_number<16 ; slot_number++) {
        	try {
        		response = slotMarker(slot_number);
        		// Check response is received and it is ATQ_B
        		if (response!=null && response.length > 5
    				&& response[0] == ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
        			// Check the tag PUPI match with the one we are looking for
    				pupi = Arrays.copyOfRange(response, 1, 5);
    				if (Arrays.equals( selectPupi, pupi)) {
    					// Found the tag we are looking for, so now select it
    					System.arraycopy(selectPupi, 0, param14443b, 0, 4);
    					param14443b[4] = (byte) 0x00 ; // Param 1: EOF/SOF
    					param14443b[5] = (byte) 0x08 ; // Param 2: Max Frame Size
    					param14443b[6] = (byte) 0x01 ; // Param 3
    					param14443b[7] = (byte) 0x00 ; // Param 4: CID
    					return attriB(param14443b);
    				}
        		}
	        }
	        catch (STException e) {
				// If no response, then just continue to the next Slot Marker command, otherwise rethrow 
	         	if ((e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE) && (e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD)) {
	        		throw e;
	        	}
	        }        
        }
        
        // No tag found at all
		throw new STException(STException.STExceptionCode.RFREADER_NO_RESPONSE);		
	}	
	
	/**
	 * Detect the ISO14443B tags
	 * 
	 * @return List of PUPI
	 * @exception STException
	 */
	@Override
	public List<String> anticollision_iso14443b() throws STException {
		List<String> foundPUPIs = new ArrayList<String>();
		byte[] response = null;
		byte[] pupi = null;
		try {
			// Try REQB/WUPB command
			response = wupB((byte) 0x00, (byte) 0x04);
			if (response != null && response.length > 5
				&& response[0] == ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
				pupi = Arrays.copyOfRange(response, 1, 5);
				foundPUPIs.add(Helper.convertByteArrayToHexString(pupi));
			}
		}
		catch (STException e) {
			// If no response, then just continue to Slot Marker command, otherwise rethrow 
	 		if ((e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE) && (e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD)) {
	        	throw e;
	        }
		}
		
        // Send Slot Marker command to each time slot
        for (byte slot_number=1 ; slot_number<16 ; slot_number++) {
        	try {
        		response = slotMarker(slot_number);
        		// Check response is received and it is ATQ_B
        		if (response!=null && response.length > 5
    				&& response[0] == ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
    				pupi = Arrays.copyOfRange(response, 1, 5);
    				foundPUPIs.add(Helper.convertByteArrayToHexString(pupi));
        		}
	        }
	        catch (STException e) {
				// If no response, then just continue to the next Slot Marker command, otherwise rethrow 
	         	if ((e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE) && (e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD)) {
	        		throw e;
	        	}
	        }        
        }
        
        // Return all found tag PUPIs
		return foundPUPIs;
	}	
}
