/*
 * Builds Type 1 tag command frames byte by byte and sends them in the standard frame mode through
 * an RFReaderInterface, while REQA and WUPA are delegated to an Iso14443aCommand that uses the
 * same reader. Most addressed commands end with UID bytes supplied by the caller, which getUidLSB
 * or selectType1Tag obtain by running WUPA and then RID. Read commands turn any failure into a
 * CMD_FAILED exception. Write commands get no response, so they ignore no-response and
 * tag-not-in-field errors and rethrow all others. The helper methods at the end chain these
 * commands and copy fixed offsets out of the responses.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

public class Type1Command
implements Type1CommandInterface {

	/**
	 * Frame modes accepted by transceive; every command built in this class sends
	 * TYPE1_STANDARD_FRAME.
	 */
	public enum  type1FrameMode {
		TYPE1_STANDARD_FRAME,
		TYPE1_NOCRC_FRAME,
	};

	protected RFReaderInterface mReaderInterface;

	protected type1FrameMode mFrameMode;

	/**
	 * Serves reqA and wupA; it is created in the constructor on the same reader, so both command
	 * paths talk to one device.
	 */
	private Iso14443aCommand mIso14443aCommand;

	// ------------------------------------------------------------------------
	// The following section declare the commands supported by Type1 tags
	// ------------------------------------------------------------------------
	public static final byte TYPE1_CMD_REQA = 0x26;
	public static final byte TYPE1_CMD_WUPA = 0x52;
	public static final byte TYPE1_CMD_RID = 0x78;
	public static final byte TYPE1_CMD_RALL = 0x00;
	public static final byte TYPE1_CMD_READ = 0x01;
	public static final byte TYPE1_CMD_WRITE_E = 0x53;
	public static final byte TYPE1_CMD_WRITE_NE = 0x1A;
	public static final byte TYPE1_CMD_RSEG = 0x10;
	public static final byte TYPE1_CMD_READ8 = 0x02;
	public static final byte TYPE1_CMD_WRITE_E8 = 0x54;
	public static final byte TYPE1_CMD_WRITE_NE8 = 0x1B;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	public Type1Command(RFReaderInterface reader) {

		/* Store instance of RFReaderInterface */
		mReaderInterface = reader;

		mIso14443aCommand = new Iso14443aCommand(reader);
	}

	// Format : 0x26
	@Override
	public byte[] reqA()
	throws STException {

		return mIso14443aCommand.reqA();
	}

	// Format : 0x52
	@Override
	public byte[] wupA()
	throws STException {

		return mIso14443aCommand.wupA();
	}

	// Format : 0x78 0x00 0x00 0x00 0x00 0x00 0x00
	// Response : HR0HR1 (Anticollision Information) UID0UID1UID2UID3 (Identification Data, LSB)
	@Override
	public byte[] rid()
	throws STException {

		final String commandName = "type1_rid";
		// RID is a fixed 7-byte frame made of the opcode and six zero bytes, and takes no UID
		// because it is the source of the UID used by the helper methods.
		byte []cmd = new byte[7];
		cmd[0] = TYPE1_CMD_RID;
		cmd[1] = 0x00;
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;

		// Any exception, including an STException carrying a more specific code, is replaced by
		// CMD_FAILED, so callers cannot tell a silent tag from other reader errors here.
		try {
			return mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (Exception e) {
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Format : 0x01, address, 0x00, UID(LSB)
	// Response : Data of the block
	@Override
	public byte[] read(byte blockAddress, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_read";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// The frame is the opcode, the block address, one zero byte, then the UID; a 4-byte UID
		// gives a 7-byte frame.
		cmd = new byte[3 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_READ;
		/* Block address */
		cmd[1] = blockAddress;
		cmd[2] = 0x00;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 3, uidLSB.length);

		try {
			return mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (Exception e) {
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Format : 0x00, 0x00, 0x00, UID(LSB)
	// Response : HR0HR1 (Anticollision Information), UID(LSB) (Identification Data)
	@Override
	public byte[] rall(byte[] uidLSB)
	throws STException {

		final String commandName = "type1_rall";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Same layout as read, but with both the opcode and the address byte at zero, so the first
		// three bytes are all 0x00 before the UID.
		cmd = new byte[3 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_RALL;
		cmd[1] = 0x00;
		cmd[2] = 0x00;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 3, uidLSB.length);

		try {
			return mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (Exception e) {
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Format : 0x53, address, data, UID(LSB)
	// Response : No response
	@Override
	public void writeErase(byte blockAddress, byte data, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_write_E";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// The single data byte goes at index 2, in the place where read puts its zero byte.
		cmd = new byte[3 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_WRITE_E;
		/* Block address */
		cmd[1] = blockAddress;
		/* Data to write */
		cmd[2] = data;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 3, uidLSB.length);

		// The tag sends nothing back for this write, so a no-response or tag-not-in-field error
		// counts as success; other reader errors propagate with their own code, unlike the read
		// commands, which wrap them.
		try {
			mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Format : 0x1A, address, data, UID(LSB)
	// Response : No response
	@Override
	public void writeNoErase(byte blockAddress, byte data, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_write_NE";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		cmd = new byte[3 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_WRITE_NE;
		/* Block address */
		cmd[1] = blockAddress;
		/* Data to write */
		cmd[2] = data;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 3, uidLSB.length);

		// Tolerates a silent tag in the same way as writeErase.
		try {
			mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Format : 0x10, adds, 0x00 x 8, UID(LSB)
	// Response : Data of one segment
	@Override
	public byte[] rseg(byte adds, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_rseg";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Eight zero bytes follow the segment address, so the UID starts at index 10; a 4-byte UID
		// gives a 14-byte frame.
		cmd = new byte[10 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_RSEG;
		/* Segment address */
		cmd[1] = adds;
		/* Must be 0s */
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;
		cmd[7] = 0x00;
		cmd[8] = 0x00;
		cmd[9] = 0x00;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 10, uidLSB.length);

		try {
			return mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (Exception e) {
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Format : 0x02, add8, 0x00 x 8, UID(LSB)
	// Response : Data of the 8 blocks
	@Override
	public byte[] read8(byte add8, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_read8";
		byte []cmd = null;

		if (uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Same 10-byte header as rseg; only the opcode differs.
		cmd = new byte[10 + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_READ8;
		/* Block address */
		cmd[1] = add8;
		/* Must be 0s */
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;
		cmd[7] = 0x00;
		cmd[8] = 0x00;
		cmd[9] = 0x00;
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 10, uidLSB.length);

		try {
			return mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (Exception e) {
			throw new STException(STException.STExceptionCode.CMD_FAILED);
		}
	}

	// Format : 0x54, add8, data, UID(LSB)
	// Response : No
	@Override
	public void writeErase8(byte add8, byte[] data, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_write_E8";
		byte []cmd = null;

		if (data == null || uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Unlike writeErase, the data is an array of any length copied after the address, so the
		// UID offset moves with it; 8 data bytes put the UID at index 10.
		cmd = new byte[2 + data.length + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_WRITE_E8;
		/* Block address */
		cmd[1] = add8;
		/* Data to write */
		System.arraycopy(data, 0, cmd, 2, data.length);
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 2 + data.length, uidLSB.length);

		try {
			mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Format : 0x1b, add8, data, UID(LSB)
	// Response : No
	@Override
	public void writeNoErase8(byte add8, byte[] data, byte[] uidLSB)
	throws STException {

		final String commandName = "type1_write_NE8";
		byte []cmd = null;

		if (data == null || uidLSB == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Same layout as writeErase8, using the no-erase opcode.
		cmd = new byte[2 + data.length + uidLSB.length];

		/* Command code */
		cmd[0] = TYPE1_CMD_WRITE_NE8;
		/* Block address */
		cmd[1] = add8;
		/* Data to write */
		System.arraycopy(data, 0, cmd, 2, data.length);
		/* UID */
		System.arraycopy(uidLSB, 0, cmd, 2 + data.length, uidLSB.length);

		try {
			mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	@Override
	public byte[] getHr0Hr1()
	throws STException {

		// WUPA is sent first, then the first two bytes of the RID response are returned; a
		// response shorter than two bytes makes arraycopy throw IndexOutOfBoundsException.
		byte[] Hr0Hr1 = new byte[2];
		wupA();
		byte[] response = rid();
		System.arraycopy(response, 0, Hr0Hr1, 0, 2);
		return Hr0Hr1;
	}

	@Override
	public byte[] getUidLSB()
	throws STException {

		byte[] uidLSB = new byte[4];
		wupA();
		byte[] response = rid();
		// Skips the two leading bytes of the RID response and takes the next four, so the response
		// must be at least 6 bytes long.
		System.arraycopy(response, 2, uidLSB, 0, 4);
		return uidLSB;
	}

	@Override
	public byte[] selectType1Tag()
	throws STException {

		byte[] uidLSB = new byte[4];
		byte[] uid = new byte[7];

		// The 4-byte UID from RID is needed to address RALL, and seven bytes are then copied from
		// offset 2 of the RALL response, so that response must be at least 9 bytes long; each call
		// repeats WUPA and RID instead of reusing an earlier UID.
		wupA();
		byte[] response = rid();
		System.arraycopy(response, 2, uidLSB, 0, 4);
		response = rall(uidLSB);
		System.arraycopy(response, 2, uid, 0, 7);
		return uid;
	}

}
