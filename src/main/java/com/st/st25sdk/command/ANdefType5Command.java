package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Write an NDEF message in Type5 ANDEF format
 */
public class ANdefType5Command extends NdefType5Command {
	
	/**
	 * Class constructor<br>
	 * 
	 * The flagByte default value is <b>0x22</b> and the default number of bytes per block is 4
	 * 
	 * @param readerInterface The RF Reader interface to send the command with
	 * @param uid The UID
	 */
	public ANdefType5Command(RFReaderInterface readerInterface, byte[] uid){
		this(readerInterface, uid, Iso15693CustomCommand.DEFAULT_FLAGS, 4);
	}
	/**
	 * Class constructor.
	 * 
	 * The default number of bytes per block is 4
	 * 
	 * @param readerInterface The RF Reader interface to send the command with
	 * @param uid The UID
	 * @param flagByte The flag Byte used
	 */
	public ANdefType5Command(RFReaderInterface readerInterface, byte[] uid, byte flagByte){		
		this(readerInterface, uid, flagByte, 4);
	}
	
	/**
	 * Class constructor
	 * 
	 * The flagByte default value is <b>0x22</b>
	 * 
	 * @param readerInterface The RF Reader interface to send the command with
	 * @param uid The UID
	 * @param nbrOfBytesPerBlock The nbrBytesPerBlock used
	 */
	public ANdefType5Command(RFReaderInterface readerInterface, byte[] uid, int nbrOfBytesPerBlock){
		this(readerInterface, uid, Iso15693CustomCommand.DEFAULT_FLAGS, nbrOfBytesPerBlock);		
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param readerInterface The RF Reader interface to send the command with
	 * @param uid The UID
	 * @param flagByte The flag Byte used
	 * @param nbrBytesPerBlock The nbrBytesPerBlock used
	 */
	public ANdefType5Command(RFReaderInterface readerInterface, byte[] uid, byte flagByte, int nbrBytesPerBlock){
		super(readerInterface, uid, flagByte, nbrBytesPerBlock);
	}
	
	/**
	 * Format the {@link NDEFMsg} in Type5 format and write it thanks to the {@link #writeBytes(int, byte[], byte, byte[])} command (that will automatically write only the minimum amount of block)
	 * 
	 * @param startBlock Where to write the buffer
	 * @param ndefMsg An NDEF message
	 * @param offset At which position to store the new data
	 * @param size Size of the new data
	 * @param flagsByte Flag byte
	 * @param uid UID of the target tag, or null if not used
	 * @throws STException
	 */
	public void writeAndefMessage(int startBlock, NDEFMsg ndefMsg, int offset, int size, final byte flagsByte, final byte[] uid) throws STException {
		byte[] ndefBuff = null;
				
		try {
			ndefBuff = ndefMsg.formatType5();
		} catch (Exception e) {
			e.printStackTrace();
			throw new STException(STException.STExceptionCode.INVALID_NDEF_DATA);
		}

		// Empty NDEF
		if (ndefMsg.getNbrOfRecords() == 0){
			writeBytes(startBlock*mNbrOfBytesPerBlock, ndefBuff, flagsByte, uid);
			return;
		}

		byte[] intermediatePayload = new byte[mNbrOfBytesPerBlock];
		
		//sanity checks:
		//is the buffer long enough?
		if (ndefBuff.length<mNbrOfBytesPerBlock){			
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}
		//is the macromapped part within data
		if (offset>=ndefBuff.length){
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}
		//is there data remaining after the macromapped part?
		int afterMacroLength = ndefBuff.length-(offset+size);
		if (afterMacroLength<=0){
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}
		
		//First step: we will write the "intermediate payload" i.e. all the payload up to the start of the macro mapped part
		//extract first data block
		System.arraycopy(ndefBuff, 0, intermediatePayload, 0, mNbrOfBytesPerBlock);
		//clear first byte after Tag type
		intermediatePayload[1] = 0x0;
		
		//write header with NDEF ID being 0x0 in order to identify ANDEF format
		writeBlocks(startBlock, intermediatePayload, flagsByte, uid);
		
		//write next data with writeBytes, starting with the part located just before the macro section.
		int beforeMacroPayloadAddress = (startBlock+1) * mNbrOfBytesPerBlock;
		
		//write all of the payload after the NDEF ID, but before the macro data
		byte[] postNDEFIDPayload = new byte[ndefBuff.length-mNbrOfBytesPerBlock];
		System.arraycopy(ndefBuff, mNbrOfBytesPerBlock, postNDEFIDPayload, 0, ndefBuff.length-mNbrOfBytesPerBlock);
		
		//split it in the part preceding macro, and the part following
		byte[] beforeMacroPayload = new byte[offset-mNbrOfBytesPerBlock];
		System.arraycopy(postNDEFIDPayload, 0, beforeMacroPayload, 0, beforeMacroPayload.length);
		
		byte[] afterMacroPayload = new byte[afterMacroLength];
		System.arraycopy(postNDEFIDPayload, offset+size-mNbrOfBytesPerBlock, afterMacroPayload, 0, afterMacroPayload.length);
		
		//final step: the part after the macro region is written, including the end of the NDEF message.
		
		int afterMacroPayloadAddress = startBlock*mNbrOfBytesPerBlock+offset+size;
		
		//so first write all the NDEF preceding the macro mapped tag
		writeBytes(beforeMacroPayloadAddress, beforeMacroPayload, flagsByte, uid);
		//then write all the NDEF following the macro mapped tag
		writeBytes(afterMacroPayloadAddress, afterMacroPayload, flagsByte, uid);
		
		//finally write the original first data block
		System.arraycopy(ndefBuff, 0, intermediatePayload, 0, mNbrOfBytesPerBlock);
		writeBlocks(startBlock, intermediatePayload, flagsByte, uid);
	
	}
}
