package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

/**
 * NDEF message and memory access of a tag.
 */
public interface NdefCommandInterface {

	NDEFMsg readNdefMessage() throws STException;

	void writeNdefMessage(NDEFMsg msg) throws STException;

	byte[] readBytes(int byteAddress, int sizeInBytes) throws STException;

	void writeBytes(int byteAddress, byte[] data) throws STException;

	byte[] readSysFile() throws STException;

	int getSysFileLength() throws STException;
}
