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
	public static final byte ISO15693_CUSTOM_CMD_MANAGE_GPO = (byte) 0xA9;
	public static final byte ISO15693_CUSTOM_CMD_WRITE_MSG = (byte) 0xAA;
	public static final byte ISO15693_CUSTOM_CMD_READ_MSG_LENGTH = (byte) 0xAB;
	public static final byte ISO15693_CUSTOM_CMD_READ_MSG = (byte) 0xAC;
	public static final byte ISO15693_CUSTOM_CMD_READ_DYN_CONFIG = (byte) 0xAD;
	public static final byte ISO15693_CUSTOM_CMD_WRITE_DYN_CONFIG = (byte) 0xAE;
	/** A fast command (answered at the double data rate) has the code of its command + 0x20 */
	public static final byte FAST_COMMAND_OFFSET = (byte) 0x20;

	public static final byte ISO15693_CMD_EXTENDED_GET_SYSTEM_INFO = (byte) 0x3B;
	public static final byte SYSTEM_INFO_MEMORY_SIZE = (byte) 0x04;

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
		return custom("readConfig", ISO15693_CUSTOM_CMD_READ_CONFIG, mFlag, (byte) registerAddress);
	}

	// Format : flags, 0xA1, 0x02, [UID], register address, value (LSB first)
	// Response : flags
	public byte writeConfig(int registerAddress, byte[] value) throws STException {
		byte[] parameters = Helper.concatenateByteArrays(new byte[] { (byte) registerAddress }, value);
		return custom("writeConfig", ISO15693_CUSTOM_CMD_WRITE_CONFIG, mFlag, parameters)[0];
	}

	// Format : flags, 0xA0, 0x02, [UID], register address, parameter address
	// Response : flags, parameter value (LSB first)
	public byte[] readConfig(int registerAddress, int parameterAddress) throws STException {
		return custom("readConfig", ISO15693_CUSTOM_CMD_READ_CONFIG, mFlag, (byte) registerAddress,
				(byte) parameterAddress);
	}

	// Format : flags, 0xA1, 0x02, [UID], register address, parameter address, value (LSB first)
	// Response : flags
	public byte writeConfig(int registerAddress, int parameterAddress, byte[] value) throws STException {
		byte[] parameters = Helper.concatenateByteArrays(
				new byte[] { (byte) registerAddress, (byte) parameterAddress }, value);
		return custom("writeConfig", ISO15693_CUSTOM_CMD_WRITE_CONFIG, mFlag, parameters)[0];
	}

	// Format : flags, 0xAD (fast: 0xCD), 0x02, [UID], dynamic register address
	// Response : flags, register value
	public byte[] readDynConfig(int configAddress, byte flags, boolean fast) throws STException {
		return custom("readDynConfig", fast(ISO15693_CUSTOM_CMD_READ_DYN_CONFIG, fast), flags,
				(byte) configAddress);
	}

	// Format : flags, 0xAE, 0x02, [UID], dynamic register address, value
	// Response : flags
	public byte writeDynConfig(int configAddress, byte value, byte flags) throws STException {
		return custom("writeDynConfig", ISO15693_CUSTOM_CMD_WRITE_DYN_CONFIG, flags, (byte) configAddress,
				value)[0];
	}

	// Format : flags, 0xAA (fast: 0xCA), 0x02, [UID], message length - 1, message
	// Response : flags
	public byte writeMsg(int size, byte[] data, byte flags, boolean fast) throws STException {
		byte[] parameters = new byte[1 + size];
		parameters[0] = (byte) (size - 1);
		System.arraycopy(data, 0, parameters, 1, size);
		return custom("writeMsg", fast(ISO15693_CUSTOM_CMD_WRITE_MSG, fast), flags, parameters)[0];
	}

	// Format : flags, 0xAC (fast: 0xCC), 0x02, [UID], mailbox pointer, number of bytes (0: up to the
	// message end)
	// Response : flags, message bytes
	public byte[] readMsg(int pointer, int nbrOfBytes, byte flags, boolean fast) throws STException {
		return custom("readMsg", fast(ISO15693_CUSTOM_CMD_READ_MSG, fast), flags, (byte) pointer,
				(byte) nbrOfBytes);
	}

	// Format : flags, 0xAB (fast: 0xCB), 0x02, [UID]
	// Response : flags, message length - 1
	public byte[] readMsgLength(byte flags, boolean fast) throws STException {
		return custom("readMsgLength", fast(ISO15693_CUSTOM_CMD_READ_MSG_LENGTH, fast), flags);
	}

	// Format : flags, 0xA9, 0x02, [UID], GPO value
	// Response : flags
	public byte manageGpo(byte gpoValue, byte flags) throws STException {
		return custom("manageGpo", ISO15693_CUSTOM_CMD_MANAGE_GPO, flags, gpoValue)[0];
	}

	// Format : flags, 0x3B, 0x04 (memory size requested), [UID]
	// Response : flags, info flags, UID, number of blocks - 1 (2 bytes, LSB first), block size - 1
	public byte[] getExtendedSystemInfoMemorySize() throws STException {
		return transceive(mReaderInterface, "extendedGetSystemInfo", mFlag,
				new byte[] { ISO15693_CMD_EXTENDED_GET_SYSTEM_INFO, SYSTEM_INFO_MEMORY_SIZE }, mUid);
	}

	private static byte fast(byte command, boolean fast) {
		return fast ? (byte) (command + FAST_COMMAND_OFFSET) : command;
	}

	private byte[] custom(String commandName, byte command, byte flags, byte... parameters) throws STException {
		return transceive(mReaderInterface, commandName, flags, new byte[] { command, ST_IC_MANUFACTURER_CODE },
				mUid, parameters);
	}

	/**
	 * Sends an ISO 15693 request: flags, the header (command code, then the fields that come
	 * before the UID, as the IC manufacturer code of a custom command), the UID LSB first when the
	 * Address flag is set (a null uid sends the frame non-addressed), then the parameters.
	 *
	 * @return the tag's answer: the response flags, then the data
	 * @throws STException CMD_FAILED, carrying the answer, when the tag sets the Error flag
	 */
	static byte[] transceive(RFReaderInterface readerInterface, String commandName, byte flags, byte[] header,
			byte[] uid, byte... parameters) throws STException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		if (uid == null) {
			flags &= ~ADDRESSED_MODE;
		}
		frame.write(flags);
		frame.write(header, 0, header.length);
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
