package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.io.ByteArrayOutputStream;

/**
 * ISO 15693 custom commands of the tags of IC manufacturer code 0x02, sent through an
 * {@link RFReaderInterface}.
 * <p>
 * A request is: request flags, command code, IC manufacturer code, the UID (LSB first) when the
 * Address flag is set, then the parameters. An answer is the response flags, then the data; when
 * the Error flag is set, the data is the error code and the command raises CMD_FAILED carrying the
 * answer.
 */
public class Iso15693CustomCommand {

	public static final byte HIGH_DATA_RATE_MODE = (byte) 0x02;
	public static final byte ADDRESSED_MODE = (byte) 0x20;
	public static final byte DEFAULT_FLAGS = HIGH_DATA_RATE_MODE | ADDRESSED_MODE;
	public static final byte RESPONSE_ERROR_FLAG = (byte) 0x01;

	public static final byte ST_IC_MANUFACTURER_CODE = (byte) 0x02;

	public static final byte ISO15693_CUSTOM_CMD_READ_CONFIG = (byte) 0xA0;
	public static final byte ISO15693_CUSTOM_CMD_WRITE_CONFIG = (byte) 0xA1;

	protected RFReaderInterface mReaderInterface;
	protected byte[] mUid;
	protected byte mFlag = DEFAULT_FLAGS;

	/**
	 * @param readerInterface the reader to send the commands with
	 * @param uid the tag's UID, MSB first (0xE0 first)
	 */
	public Iso15693CustomCommand(RFReaderInterface readerInterface, byte[] uid) {
		mReaderInterface = readerInterface;
		mUid = uid;
	}

	// Format : flags, 0xA0, 0x02, [UID], register address
	// Response : flags, register value (LSB first)
	public byte[] readConfig(int registerAddress) throws STException {
		return transceive(mReaderInterface, "readConfig", mFlag, ISO15693_CUSTOM_CMD_READ_CONFIG, true, mUid,
				(byte) registerAddress);
	}

	// Format : flags, 0xA1, 0x02, [UID], register address, value (LSB first)
	// Response : flags
	public byte writeConfig(int registerAddress, byte[] value) throws STException {
		byte[] parameters = Helper.concatenateByteArrays(new byte[] { (byte) registerAddress }, value);
		return transceive(mReaderInterface, "writeConfig", mFlag, ISO15693_CUSTOM_CMD_WRITE_CONFIG, true, mUid,
				parameters)[0];
	}

	// Format : flags, 0xA0, 0x02, [UID], register address, parameter address
	// Response : flags, parameter value (LSB first)
	public byte[] readConfig(int registerAddress, int parameterAddress) throws STException {
		return transceive(mReaderInterface, "readConfig", mFlag, ISO15693_CUSTOM_CMD_READ_CONFIG, true, mUid,
				(byte) registerAddress, (byte) parameterAddress);
	}

	// Format : flags, 0xA1, 0x02, [UID], register address, parameter address, value (LSB first)
	// Response : flags
	public byte writeConfig(int registerAddress, int parameterAddress, byte[] value) throws STException {
		byte[] parameters = Helper.concatenateByteArrays(
				new byte[] { (byte) registerAddress, (byte) parameterAddress }, value);
		return transceive(mReaderInterface, "writeConfig", mFlag, ISO15693_CUSTOM_CMD_WRITE_CONFIG, true, mUid,
				parameters)[0];
	}

	/**
	 * Sends an ISO 15693 request: flags, command code, the IC manufacturer code when custom is
	 * set, the UID LSB first when the Address flag is set (a null uid sends the frame
	 * non-addressed), then the parameters.
	 *
	 * @return the tag's answer: the response flags, then the data
	 * @throws STException CMD_FAILED, carrying the answer, when the tag sets the Error flag
	 */
	static byte[] transceive(RFReaderInterface readerInterface, String commandName, byte flags, byte command,
			boolean custom, byte[] uid, byte... parameters) throws STException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		if (uid == null) {
			flags &= ~ADDRESSED_MODE;
		}
		frame.write(flags);
		frame.write(command);
		if (custom) {
			frame.write(ST_IC_MANUFACTURER_CODE);
		}
		if ((flags & ADDRESSED_MODE) != 0) {
			byte[] uidLsbFirst = Helper.reverseByteArray(uid);
			frame.write(uidLsbFirst, 0, uidLsbFirst.length);
		}
		frame.write(parameters, 0, parameters.length);

		byte[] response = readerInterface.transceive(null, commandName, frame.toByteArray());
		if (response.length == 0 || (response[0] & RESPONSE_ERROR_FLAG) != 0) {
			throw new STException(STException.STExceptionCode.CMD_FAILED, response);
		}
		return response;
	}
}
