package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.ArrayList;
import java.util.List;

/**
 * Type2Command of a tag whose OTP blocks are known (static lock, CC, dynamic lock blocks): a write
 * that touches one of them is refused (NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED), before anything is
 * written, unless the caller allows the write of OTP blocks.
 */
public class Type2CustomCommand extends Type2Command {

	private List<Integer> mOtpBlocksList = new ArrayList<Integer>();

	public Type2CustomCommand(RFReaderInterface readerInterface) {
		super(readerInterface);
	}

	public void setOtpBlocksList(List<Integer> otpBlocksList) {
		mOtpBlocksList = otpBlocksList;
	}

	private void checkOtpBlocks(int firstBlockAddress, int sizeInBlocks, boolean allowWriteOfOtpBlocks) throws STException {
		for (int block = firstBlockAddress; !allowWriteOfOtpBlocks && (block < firstBlockAddress + sizeInBlocks); block++) {
			if (mOtpBlocksList.contains(block)) {
				throw new STException(STException.STExceptionCode.NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED);
			}
		}
	}

	@Override
	public byte[] write(byte blockNumber, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		checkOtpBlocks(blockNumber & 0xFF, 1, allowWriteOfOtpBlocks);
		return super.write(blockNumber, data, allowWriteOfOtpBlocks);
	}

	@Override
	public void writeBlocks(int firstBlockAddress, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		checkOtpBlocks(firstBlockAddress, Helper.divisionRoundedUp(data.length, getBlockSize()), allowWriteOfOtpBlocks);
		super.writeBlocks(firstBlockAddress, data, allowWriteOfOtpBlocks);
	}
}
