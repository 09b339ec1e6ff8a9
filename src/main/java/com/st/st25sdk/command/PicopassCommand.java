/*
 * Builds Picopass_2k command frames whose first byte is a packed opcode, sends them through an
 * RFReaderInterface, and returns the reader's response bytes. Every command starts with
 * formatOpcodeByte, which combines the instruction nibble, the Kc flag, the stored M1/M0 bits and
 * a parity bit. Because of this, the value given to the constructor or to setPicopassRfMode shapes
 * every frame built after it. The frame mode stored beside those bits is passed unchanged to each
 * transceive call. Commands that expect no reply tolerate a silent reader, while commands that
 * return data let every reader error propagate.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

public class PicopassCommand
implements PicopassCommandInterface {

	/**
	 * Frame modes handed to transceive; each name's suffix matches the m1m0 value that selects it
	 * in setPicopassRfMode.
	 */
	public enum  picopassRfMode {
		PICOPASS_M1M0_00_MODE,
		PICOPASS_M1M0_01_MODE,
		PICOPASS_M1M0_10_MODE,
		PICOPASS_M1M0_11_MODE,
	};

	// ------------------------------------------------------------------------
	// The following section declare the commands supported by Picopass_2k protocol
	// ------------------------------------------------------------------------

	// Instruction codes
	public static final byte PICOPASS_INST_ACT = 0x0E;
	public static final byte PICOPASS_INST_ACTALL = 0x0A;
	public static final byte PICOPASS_INST_IDENTIFY = 0x0C;
	public static final byte PICOPASS_INST_SELECT = 0x01;
	public static final byte PICOPASS_INST_DETECT = 0x0F;
	public static final byte PICOPASS_INST_HALT = 0x00;
	public static final byte PICOPASS_INST_PAGESEL = 0x04;
	public static final byte PICOPASS_INST_CHECK = 0x05;
	public static final byte PICOPASS_INST_READCHECK = 0x08;
	/**
	 * Same low nibble as PICOPASS_INST_IDENTIFY, and both are built with Kc off, so read and
	 * identify send an identical first byte and differ only by the block address that read
	 * appends.
	 */
	public static final byte PICOPASS_INST_READBLOCK = 0x0C;
	public static final byte PICOPASS_INST_READ4BLOCK = 0x06;
	public static final byte PICOPASS_INST_UPDATE = 0x07;

	protected RFReaderInterface mReaderInterface;
	/**
	 * Passed as the frame mode argument of every transceive call in this class.
	 */
	protected picopassRfMode mPicopassRfFrameMode;
	/**
	 * Kept within 0..3 by setM1M0Bits; bit 0 becomes M0 and bit 1 becomes M1 in each opcode byte,
	 * and both also feed the parity bit.
	 */
	protected byte mM1M0Bits = 0;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public PicopassCommand(RFReaderInterface reader) {

		/* Store instance of RFReaderInterface */
		mReaderInterface = reader;

		// By default set it to m1m0 = 00
		setPicopassRfMode((byte) 0x00);
	}


	/**
	 * Same as the one-argument constructor, but the m1m0 value comes from the caller and is
	 * interpreted by setPicopassRfMode.
	 */
	public PicopassCommand(RFReaderInterface reader, byte m1m0Value) {

		/* Store instance of RFReaderInterface */
		mReaderInterface = reader;

		setPicopassRfMode(m1m0Value);
	}

	/**
	 * Picks the frame mode by comparing the whole byte against 0x01, 0x10 and 0x11, with any other
	 * value falling back to the 00 mode, then stores the M1/M0 bits of that mode (0x10 gives M1 set,
	 * M0 clear); the change applies from the next command built.
	 */
	public void setPicopassRfMode(byte m1m0Value) {

		if (m1m0Value == 0x01) {
			mPicopassRfFrameMode = picopassRfMode.PICOPASS_M1M0_01_MODE;
		} else if (m1m0Value == 0x10) {
			mPicopassRfFrameMode = picopassRfMode.PICOPASS_M1M0_10_MODE;
		} else if (m1m0Value == 0x11) {
			mPicopassRfFrameMode = picopassRfMode.PICOPASS_M1M0_11_MODE;
		}
		else {
			mPicopassRfFrameMode = picopassRfMode.PICOPASS_M1M0_00_MODE;
		}

		setM1M0Bits((byte) mPicopassRfFrameMode.ordinal());
	}

	public picopassRfMode getPicopassRfMode() {
		return mPicopassRfFrameMode;
	}

	/**
	 * Changes only the bits used in opcode bytes and leaves the frame mode untouched; the mask
	 * brings a value such as 0xFF down to 3.
	 */
	public void setM1M0Bits(byte m1m0Bits) {

		mM1M0Bits = (byte) (m1m0Bits & 0x03);
	}

	public byte getM1M0Bits() {

		return mM1M0Bits;
	}


	// ------------------------------------------------------------------------
	// Definition of the Picopass_2k commands
	// ------------------------------------------------------------------------

	protected byte formatOpcodeByte(byte instruction, boolean isKC) {
		// The opcode byte holds parity in bit 7, M1 in bit 6, M0 in bit 5, Kc in bit 4 and the
		// instruction's low four bits in bits 0 to 3. Parity is the XOR of the other seven bits,
		// so the finished byte always has an even number of ones. Example: ACT (0x0E) with Kc off
		// and M1M0 at 00 has three ones in its nibble, so parity is 1 and the byte is 0x8E.
		byte parityBitValueCalculation;
		byte kBit = 0;

		// Setting Kc flips bit 4 and therefore the parity as well; only readCheck can pass true.
		if (isKC) {
			kBit = 0x01;
		}

		/* Compute parity bit */
		parityBitValueCalculation = (byte) (((instruction & 0x01)) ^ ((instruction & 0xFF) >> 1 & 0x01) ^ ((instruction & 0xFF) >> 2 & 0x01) ^ ((instruction & 0xFF) >> 3 & 0x01) ^ (kBit & 0x01) ^ (mM1M0Bits & 0x01) ^ (mM1M0Bits >> 1 & 0x01));

		/* KC bit */
		byte kBitValue = (byte) (kBit << 4 & 0x10);

		/* M0 and M1 bits */
		byte m0BitValue = (byte) (((mM1M0Bits & 0x01) << 5) & 0xFF);
		// Shifting bit 1 left by five places M1 on bit 6, directly above M0 on bit 5.
		byte m1BitValue = (byte) (((mM1M0Bits & 0x02) << 5) & 0xFF);

		/* Parity, M1, M0, Kc and instruction bits */
		return (byte) ( ((parityBitValueCalculation << 7) & 0x80)| (m1BitValue & 0x40) | (m0BitValue & 0x20) | (kBitValue & 0x10) | (instruction & 0x0F));
	}

	// Instruction 00h
	// Response : No
	@Override
	public void halt()
	throws STException {

		final String commandName = "picopass_halt";
		byte []cmd = new byte[1];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_HALT, false);

		// halt, act and actall expect no reply, so a no-response or tag-not-in-field error counts
		// as success, any other reader error is rethrown, and any returned bytes are discarded.
		try {
			mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Instruction 0Eh
	// Response : No
	@Override
	public void act()
	throws STException {

		final String commandName = "picopass_act";
		byte []cmd = new byte[1];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_ACT, false);

		// Tolerates a silent reader in the same way as halt.
		try {
			mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Instruction 0Ah
	// Response : No
	@Override
	public void actall()
	throws STException {

		final String commandName = "picopass_actall";
		byte []cmd = new byte[1];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_ACTALL, false);

		// Tolerates a silent reader in the same way as halt.
		try {
			mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
		} catch (STException e) {
			if(e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE ||
					e.getError() == STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
			} else {
				throw e;
			}
		}
	}

	// Instruction 0Ch
	// Response : ASN (Anticollision Serial Number) of the Picopass tag in field
	@Override
	public byte[] identify()
	throws STException {

		final String commandName = "picopass_identify";
		byte []cmd = new byte[1];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_IDENTIFY, false);

		// Errors are not caught here, so a missing answer reaches the caller as an exception and
		// stops selectPicopassTag before select is sent.
		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 01h followed by ASN or CSN
	@Override
	public byte[] select(byte[] aSNBorSN)
	throws STException {

		final String commandName = "picopass_select";
		byte []cmd = null;

		// Only null is rejected; the length is not checked, so an empty array sends the opcode
		// byte alone.
		if (aSNBorSN == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		cmd = new byte[1 + aSNBorSN.length];

		/* Command code */
		cmd[0] = formatOpcodeByte(PICOPASS_INST_SELECT, false);

		/* parameters codes */
		System.arraycopy(aSNBorSN, 0, cmd, 1, aSNBorSN.length);

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 0Fh
	@Override
	public byte[] detect()
	throws STException {

		final String commandName = "picopass_detect";
		byte []cmd = new byte[1];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_DETECT, false);

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 0Ch followed by block address
	@Override
	public byte[] read(byte address)
	throws STException {

		final String commandName = "picopass_read";
		byte []cmd = new byte[2];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_READBLOCK, false);
		cmd[1] = address;

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 06h followed by block address
	// Reads 4 blocks starting at the block address
	@Override
	public byte[] read4(byte address)
	throws STException {

		final String commandName = "picopass_read4";
		byte []cmd = new byte[2];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_READ4BLOCK, false);
		cmd[1] = address;

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 04h followed by book page
	@Override
	public byte[] pagesel(byte bookPage)
	throws STException {

		final String commandName = "picopass_pagesel";
		byte []cmd = new byte[2];
		cmd[0] = formatOpcodeByte(PICOPASS_INST_PAGESEL, false);
		cmd[1] = bookPage;

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 07h, block address and data without MAC
	@Override
	public byte[] update(byte address, byte[] data)
	throws STException {

		final String commandName = "picopass_update";
		byte []cmd = null;

		if (data == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// The frame is the opcode, the address, then the data copied verbatim; 8 data bytes make a
		// 10-byte frame.
		cmd = new byte[2 +data.length];

		/* Command code */
		cmd[0] = formatOpcodeByte(PICOPASS_INST_UPDATE, false);

		/* block address */
		cmd[1] = address;

		/* parameters codes */
		System.arraycopy(data, 0, cmd, 2, data.length);

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 07h, block address, data and MAC
	@Override
	public byte[] update(byte address, byte[] data, byte[] sign)
	throws STException {

		final String commandName = "picopass_update";
		byte []cmd = null;

		if (data == null || sign == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// Same layout as the two-argument update with the MAC appended after the data; for 8 data
		// bytes and a 4-byte MAC, the MAC starts at index 10 of a 14-byte frame.
		cmd = new byte[2 + data.length + sign.length];

		/* Command code */
		cmd[0] = formatOpcodeByte(PICOPASS_INST_UPDATE, false);

		/* block address */
		cmd[1] = address;

		/* parameters codes */
		System.arraycopy(data, 0, cmd, 2, data.length);

		/* Reader MAC */
		System.arraycopy(sign, 0, cmd, 2 + data.length, sign.length);

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 08h with optional Kc bit, followed by block address
	@Override
	public byte[] readCheck(byte address, boolean isKc)
	throws STException {

		final String commandName = "picopass_readcheck";
		byte []cmd = new byte[2];
		// isKc changes bit 4 and the parity of the opcode byte, so the same address gives a
		// different first byte for each key choice.
		cmd[0] = formatOpcodeByte(PICOPASS_INST_READCHECK, isKc);
		cmd[1] = address;

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// Instruction 05h followed by reader challenge and reader signature
	@Override
	public byte[] check(byte[] challenge, byte[] readerSignature)
	throws STException {

		final String commandName = "picopass_check";
		byte []cmd = null;

		if (challenge == null || readerSignature == null) {
			throw new STException(STException.STExceptionCode.BAD_PARAMETER);
		}

		// The challenge fills index 1 onward and the signature follows it directly; lengths are
		// taken as given, so a 4-byte challenge and a 4-byte signature make a 9-byte frame.
		cmd = new byte[1 + challenge.length + readerSignature.length];

		/* Command code */
		cmd[0] = formatOpcodeByte(PICOPASS_INST_CHECK, false);

		/* Reader challenge */
		System.arraycopy(challenge, 0, cmd, 1, challenge.length);

		/* Reader MAC */
		System.arraycopy(readerSignature, 0, cmd, 1 + challenge.length, readerSignature.length);

		return mReaderInterface.transceive(mPicopassRfFrameMode, commandName, cmd);
	}

	// ------------------------------------------------------------------------
	// Utility functions
	// ------------------------------------------------------------------------
	@Override
	public byte[] selectPicopassTag()
	throws STException {

		// actall and act run first and cannot fail on a silent reader; the response of identify is
		// passed unmodified to select, whose response is the return value.
		actall();
		act();
		byte []ASN = identify();
		return select(ASN);
	}

}
