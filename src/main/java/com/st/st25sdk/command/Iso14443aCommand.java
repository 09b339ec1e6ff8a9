/*
 * Builds single ISO 14443-A command frames as byte arrays and sends each through the reader
 * interface's transceive, tagging each with a frame mode. Every sender catches any exception,
 * prints its stack trace and rethrows it as an STException with code CMD_FAILED. The
 * iso14443aSelectTag helpers chain the senders: a wake-up, then select1 to select3 chosen by UID
 * length with a BCC appended to each, then optionally RATS and PPS. The reader interface is stored
 * once by the constructor, and every command goes through it.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Class implementing the {@link Iso14443aCommandInterface} interface.
 * <p>
 * This class implements the commands defined in the ISO14443A standard and then can send them thanks to the given {@link RFReaderInterface} object.
 * 
 */
public class Iso14443aCommand implements Iso14443aCommandInterface {
	
	/**
	 * Frame modes handed to transceive. The commands in this class choose only the last three:
	 * short 7-bit frames for REQA/WUPA, frames without CRC for anticollision, and standard frames
	 * for everything else.
	 */
	public static enum iso14443aFrameMode {
		ISO14443A_TYPE4A_STANDARD_FRAME, 
		ISO14443A_STANDARD_FRAME,
		ISO14443A_7BIT_SHORT_FRAME,
		ISO14443A_NOCRC_FRAME;
	}
	
	protected RFReaderInterface mReaderInterface;
	protected iso14443aFrameMode mFrameMode;
	
    //ISO14443A
	public static final byte ISO14443A_CMD_REQA 					= (byte) 0x26;
	public static final byte ISO14443A_CMD_WUPA 					= (byte) 0x52;
	public static final byte ISO14443A_CMD_HLTA 					= (byte) 0x50;
	/**
	 * Anticollision and select share the same code for each cascade level. They differ only in the
	 * second byte of the frame: 0x20 for anticollision and 0x70 for select.
	 */
	public static final byte ISO14443A_CMD_ANTICOLLISION1 			= (byte) 0x93;
	public static final byte ISO14443A_CMD_ANTICOLLISION2 			= (byte) 0x95;
	public static final byte ISO14443A_CMD_ANTICOLLISION3 			= (byte) 0x97;
	public static final byte ISO14443A_CMD_SELECT1 					= (byte) 0x93;
	public static final byte ISO14443A_CMD_SELECT2 					= (byte) 0x95;
	public static final byte ISO14443A_CMD_SELECT3 					= (byte) 0x97;
	public static final byte ISO14443A_CMD_RATS						= (byte) 0xE0;
	public static final byte ISO14443A_CMD_PPS						= (byte) 0xD0;
	
	public static final byte ISO14443A_CMD_DESELECT					= (byte) 0xC2;

	
	
	
	/**
	 * ISO14443A class constructor.
	 *
	 * @param readerInterface the required ComInterface
	 */
	public Iso14443aCommand(RFReaderInterface readerInterface) {
		// No null check is done here. With a null reader, the first command throws a
		// NullPointerException inside its try block, which surfaces as CMD_FAILED.
		mReaderInterface = readerInterface;		
	}
	

	@Override
	public byte[] reqA() throws STException {
		String commandName = "reqa"; //$NON-NLS-1$
		byte[] cmd =new byte[]{ISO14443A_CMD_REQA};

		try {
			// REQA is sent as a 7-bit short frame carrying only the command byte, with no CRC.
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME, commandName, cmd); //------ Send Command
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}


	@Override
	public byte[] wupA() throws STException {
		String commandName = "wupa"; //$NON-NLS-1$
		byte[] cmd =new byte[]{ISO14443A_CMD_WUPA};

		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME, commandName, cmd); //------ Send Command
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public void hltA() throws STException {
		String commandName = "hlta"; //$NON-NLS-1$
		// HLTA is the command byte followed by 0x00. Whatever the tag returns is discarded, so
		// only a transport failure is reported.
		byte[] cmd =new byte[]{ISO14443A_CMD_HLTA, (byte) 0x00};

		try {
			mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //------ Send Command
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}
	

	@Override
	public byte[] anticollision1() throws STException {
		String commandName = "anticol1"; //$NON-NLS-1$
		byte[] cmd = null;
		// An NVB of 0x20 says the frame holds just the two bytes SEL and NVB. This asks every tag
		// at this cascade level to answer with its UID part.
		cmd = new byte[]{ISO14443A_CMD_ANTICOLLISION1, (byte)0x20};
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public byte[] anticollision2() throws STException {
		String commandName = "anticol2"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[]{ISO14443A_CMD_ANTICOLLISION2, (byte)0x20};
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public byte[] anticollision3() throws STException {
		String commandName = "anticol3"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[]{ISO14443A_CMD_ANTICOLLISION3, (byte)0x20};
				
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}
	
	@Override
	public byte[] select1(byte[] uid) throws STException {
		String commandName = "select1"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[2+uid.length];
		
		cmd[0] = ISO14443A_CMD_SELECT1;
		// An NVB of 0x70 declares seven bytes: SEL, NVB, four UID bytes and the BCC. The value is
		// fixed, so the caller must pass exactly the five bytes built by iso14443aSelectTag,
		// although any length is copied.
		cmd[1] = 0x70;
		
		System.arraycopy(uid, 0, cmd, 2, uid.length);
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public byte[] select2(byte[] uid) throws STException {
		String commandName = "select2"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[2+uid.length];
		
		cmd[0] = ISO14443A_CMD_SELECT2;
		cmd[1] = 0x70;
		
		System.arraycopy(uid, 0, cmd, 2, uid.length);
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public byte[] select3(byte[] uid) throws STException {
		String commandName = "select3"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[2+uid.length];
		
		cmd[0] = ISO14443A_CMD_SELECT3;
		cmd[1] = 0x70;
		
		System.arraycopy(uid, 0, cmd, 2, uid.length);
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}
	
	@Override
	public byte[] rats(byte fsdi, byte cid) throws STException {
		String commandName = "rats"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[2];
		
		cmd[0] = ISO14443A_CMD_RATS;
		// FSDI goes in the high nibble and CID in the low nibble; extra bits are masked off. For
		// example, fsdi 5 and cid 1 give (5<<4)|1 = 0x51, and fsdi 0x15 is cut down to 5.
		cmd[1] = (byte) ( ( ((fsdi) & 0x0F) << 4 ) | (cid & 0x0F) );
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}
	
	@Override
	public byte[] rats(byte cidFsdi) throws STException {
		String commandName = "rats"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[2];
		
		cmd[0] = ISO14443A_CMD_RATS;
		// Masking a byte with 0xFF and casting it back leaves it unchanged. The caller must
		// already have packed FSDI into the high nibble and CID into the low nibble.
		cmd[1] = (byte) (cidFsdi & 0xFF);
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	@Override
	public byte[] pps(byte cid, byte[] nesPps) throws STException {
		String commandName = "pps"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[1+nesPps.length];
		
		// The PPSS byte is 0xD0 ORed with the low nibble of cid, so cid 3 gives 0xD3. The nesPps
		// bytes follow it unchanged.
		cmd[0] = (byte) ((ISO14443A_CMD_PPS | (cid&0x0000000F)));
		
		System.arraycopy(nesPps, 0, cmd, 1, nesPps.length);
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Helper to select the Tag (wake-up + all selects)
	@Override
	public byte[] iso14443aSelectTag(byte[] uid) throws STException {
		byte[] cmd = new byte[5];
		byte[] data = new byte[4];
		byte[] uid_response;
		// 0x88 is the cascade tag. It fills the first byte of a select block whenever more UID
		// bytes remain for the next level.
		byte NFCIDx = (byte) 0x88;
		
		try{
			// Any STException from the wake-up is swallowed, so selection goes on even if WUPA
			// fails.
			wupA();
		}catch(STException e){
			// A failure of the wake-up command is ignored
		}

		// A length of 4 is a single-size UID; every other length takes the cascade branch, which
		// copies uid[0..2]. A UID shorter than 3 bytes therefore makes arraycopy throw before
		// anything is selected. Lengths other than 4, 7 or 10 send only select1 and return its
		// response.
		if(uid.length == 4) {
			// Single size UID
			// Copy 4 bytes for select1

			System.arraycopy(uid, 0, data, 0, 4);

		}else{
			// Double or triple size
			data[0] = NFCIDx;
			System.arraycopy(uid, 0, data, 1, 3);


		}

		System.arraycopy(data, 0, cmd, 0, 4);
		// The BCC is the XOR of the four data bytes. For example, 88 04 A1 B2 gives 0x88^0x04 =
		// 0x8C, then ^0xA1 = 0x2D, then ^0xB2 = 0x9F.
		cmd[4] = selectCmdBccCalculation(data);
		uid_response = select1(cmd);
		// A 7-byte UID sends its remaining bytes uid[3..6] at level 2 with no cascade tag. Level 2
		// is its last level.
		if(uid.length == 7) {
			//if double size uid, send select2 to return second part of uid
			System.arraycopy(uid, 3, data, 0, 4);
			System.arraycopy(data, 0, cmd, 0, 4);
			cmd[4] = selectCmdBccCalculation(data);
			uid_response = select2(cmd);
		} else if(uid.length == 10) {

			// Triple size uid: cascade tag on first byte of data
			data[0] = NFCIDx;
			System.arraycopy(uid, 3, data, 1, 3);

			System.arraycopy(data, 0, cmd, 0, 4);
			cmd[4] = selectCmdBccCalculation(data);
			select2(cmd);
		}
		
		if(uid.length == 10) {
			// Last 4 uid bytes
			System.arraycopy(uid, 6, data, 0, 4);
			System.arraycopy(data, 0, cmd, 0, 4);
			cmd[4] = selectCmdBccCalculation(data);
			uid_response = select3(cmd);
			
		}
		// Holds the response of the last select sent, which is level 1, 2 or 3 depending on the
		// UID length.
		return uid_response;
		 
	 }

	/**
	 * The UID selection must finish before RATS is sent. Only the RATS response is returned; the
	 * select response is discarded.
	 */
	@Override
	public byte[] iso14443aSelectTag(byte[] uid, byte cidFsdi) throws STException {
		//uid select
		iso14443aSelectTag(uid);
		//rats
		return rats(cidFsdi);

	}

	@Override
	public byte[] iso14443aSelectTag(byte[] uid, byte cidFsdi, byte cidPps, byte[] niePpsParams)
			throws STException {
		byte[] respCode;
		// 1. Select Tag for the given UID
		respCode = iso14443aSelectTag(uid, cidFsdi);
		// 2. Send PPS message
		byte[] respPps = pps(cidPps, niePpsParams);
		// The RATS response comes first in the result, and the PPS response is appended directly
		// after it.
		byte[] overallResponse = new byte[respCode.length+respPps.length];

		System.arraycopy(respCode, 0, overallResponse, 0, respCode.length);
		System.arraycopy(respPps, 0, overallResponse, respCode.length, respPps.length);
		
		return overallResponse;
	}

	// Helper to compute the Bcc field for select commands
	private byte selectCmdBccCalculation(byte[] pollUID) throws STException {
	byte pollBcc = 0x00;
	int i;

	// A null input is reported as BAD_PARAMETER, while an empty array yields 0.
	if (pollUID == null)
	{
		// Wrong parameter
		throw new STException(STException.STExceptionCode.BAD_PARAMETER);
	}

	for (i = 0; i < pollUID.length; i++)
	{
		pollBcc ^= pollUID[i];
	}

	return pollBcc;
}

	@Override
	public byte[] deselect() throws STException {
		String commandName = "deselectA"; //$NON-NLS-1$
		byte[] cmd = null;
		cmd = new byte[1];
		
		// DESELECT is the single byte 0xC2, sent as a standard frame, and the tag's reply is
		// returned as is.
		cmd[0] = ISO14443A_CMD_DESELECT;
		
		try {
			return mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, cmd); //---- Send Command		
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

}
