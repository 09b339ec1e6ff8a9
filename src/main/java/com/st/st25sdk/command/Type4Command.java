package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Class implementing the {@link Type4CommandInterface} interface: the ISO 7816-4 APDUs of an
 * NFC Forum Type 4 tag, sent in {@link Iso14443aCommand.iso14443aFrameMode#ISO14443A_TYPE4A_STANDARD_FRAME}.
 * <p>
 * Each command returns the data of the answer without its status word; a status word other than
 * 90 00 raises an STException CMD_FAILED carrying the whole answer.
 */
public class Type4Command implements Type4CommandInterface {

	public static final byte TYPE4_CLA = (byte) 0x00;
	public static final byte TYPE4_INS_SELECT = (byte) 0xA4;
	public static final byte TYPE4_INS_READ_BINARY = (byte) 0xB0;
	public static final byte TYPE4_INS_UPDATE_BINARY = (byte) 0xD6;

	// NDEF tag application names of mapping versions 1.0 and 2.0
	public static final byte[] NDEF_TAG_APPLICATION_V1 = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x00 };
	public static final byte[] NDEF_TAG_APPLICATION_V2 = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };

	// Largest data field of a short APDU (Lc), and the largest Le of a short APDU other than 00
	private static final int SHORT_APDU_MAX_LENGTH = 0xFF;

	protected RFReaderInterface mReaderInterface;
	private int mMaxReadLength = SHORT_APDU_MAX_LENGTH;
	private int mMaxUpdateLength = SHORT_APDU_MAX_LENGTH;

	public Type4Command(RFReaderInterface readerInterface) {
		mReaderInterface = readerInterface;
	}

	/**
	 * Sets the largest data field of one READ BINARY answer and of one UPDATE BINARY command,
	 * as the tag's CC file gives them (MLe, MLc).
	 */
	public void setMaxDataLengths(int maxReadLength, int maxUpdateLength) {
		mMaxReadLength = Math.min(maxReadLength, SHORT_APDU_MAX_LENGTH);
		mMaxUpdateLength = Math.min(maxUpdateLength, SHORT_APDU_MAX_LENGTH);
	}

	@Override
	public byte[] selectFile(int fileIdentifier) throws STException {
		byte[] fileId = Helper.convertIntTo2BytesHexaFormat(fileIdentifier);
		return transceiveApdu("selectFile", apdu(TYPE4_CLA, TYPE4_INS_SELECT, 0x000C, fileId, -1));
	}

	@Override
	public byte[] select(byte frameType, byte instructionSelect, byte[] applicationToSelect) throws STException {
		// P1 04: select by name, P2 00: first or only occurrence, Le 00
		return transceiveApdu("select", apdu(frameType, instructionSelect, 0x0400, applicationToSelect, 0));
	}

	/**
	 * Reads from the offset as many bytes as the tag gives (Le 00).
	 */
	@Override
	public byte[] readBinary(byte frameType, byte readInstruction, byte addressOffset) throws STException {
		return transceiveApdu("readBinary", apdu(frameType, readInstruction, addressOffset & 0xFF, null, 0));
	}

	/**
	 * Writes the data from offset 0 of the selected file.
	 */
	@Override
	public byte[] updateBinary(byte frameType, byte updateInstruction, byte[] data) throws STException {
		return updateBinary(frameType, updateInstruction, 0, data);
	}

	/**
	 * Reads length bytes from the offset of the selected file, in as many READ BINARY as needed.
	 */
	public byte[] readBinary(int offset, int length) throws STException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int done = 0; done < length; done += mMaxReadLength) {
			int size = Math.min(length - done, mMaxReadLength);
			byte[] chunk = transceiveApdu("readBinary", apdu(TYPE4_CLA, TYPE4_INS_READ_BINARY, offset + done, null, size));
			data.write(chunk, 0, chunk.length);
		}
		return data.toByteArray();
	}

	/**
	 * Writes the data from the offset of the selected file, in as many UPDATE BINARY as needed.
	 */
	public byte[] updateBinary(int offset, byte[] data) throws STException {
		return updateBinary(TYPE4_CLA, TYPE4_INS_UPDATE_BINARY, offset, data);
	}

	private byte[] updateBinary(byte cla, byte ins, int offset, byte[] data) throws STException {
		byte[] response = new byte[0];
		for (int done = 0; done < data.length; done += mMaxUpdateLength) {
			byte[] chunk = Arrays.copyOfRange(data, done, Math.min(data.length, done + mMaxUpdateLength));
			response = transceiveApdu("updateBinary", apdu(cla, ins, offset + done, chunk, -1));
		}
		return response;
	}

	@Override
	public byte[] selectNdefTagApplication() throws STException {
		return selectNdefTagApplicationMappingVersion2();
	}

	@Override
	public byte[] selectNdefTagApplicationMappingVersion2() throws STException {
		return select(TYPE4_CLA, TYPE4_INS_SELECT, NDEF_TAG_APPLICATION_V2);
	}

	@Override
	public byte[] selectNdefTagApplicationMappingVersion1() throws STException {
		// Mapping version 1.0 sends no Le field
		return transceiveApdu("select", apdu(TYPE4_CLA, TYPE4_INS_SELECT, 0x0400, NDEF_TAG_APPLICATION_V1, -1));
	}

	/**
	 * Selects the NDEF tag application of mapping version 2.0, or of version 1.0 when the tag
	 * lacks the former.
	 */
	@Override
	public byte[] selectNdefTagApplicationSequence() throws STException {
		try {
			return selectNdefTagApplicationMappingVersion2();
		} catch (STException e) {
			return selectNdefTagApplicationMappingVersion1();
		}
	}

	/**
	 * @param p1p2 P1 (MSB) and P2
	 * @param data the data field, after Lc, or null for none
	 * @param le the Le field (256 as 00), or -1 for none
	 */
	private static byte[] apdu(byte cla, byte ins, int p1p2, byte[] data, int le) {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(cla);
		apdu.write(ins);
		apdu.write(p1p2 >> 8);
		apdu.write(p1p2);
		if (data != null) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		if (le >= 0) {
			apdu.write(le);
		}
		return apdu.toByteArray();
	}

	private byte[] transceiveApdu(String commandName, byte[] apdu) throws STException {
		byte[] response = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_TYPE4A_STANDARD_FRAME, commandName, apdu);
		int length = response.length;
		if (length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
			STLog.e(commandName + " failed: " + Helper.convertByteArrayToHexString(response));
			throw new STException(STException.STExceptionCode.CMD_FAILED, response);
		}
		return Arrays.copyOf(response, length - 2);
	}
}
