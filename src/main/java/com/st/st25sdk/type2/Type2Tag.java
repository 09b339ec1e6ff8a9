package com.st.st25sdk.type2;

import com.st.st25sdk.CCFileInterface;
import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.NdefCommandInterface;
import com.st.st25sdk.command.NdefType2Command;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.command.Type2CommandInterface;
import com.st.st25sdk.command.Type2CustomCommand;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Type2Tag	 extends NFCTag
								 			 implements CCFileInterface,
															NdefCommandInterface,
															Type2CommandInterface,
															CacheInterface {
	protected Type2CustomCommand mType2Cmd;
	protected CCFileType2 mCCFile;
	protected TagCache mCache;
	protected NdefType2Command mNdefCmd;
	protected int mT2TAreaOffsetInBytes;
	protected int mT2TAreaSizeInBytes;
	protected int mTlvsAreaSizeInBytes;
	protected int mDynamicLockAreaBlockOffset;
	protected boolean mErrorDuringTlvParsing = false ;
	protected List<Integer> mOtpBlocksList;

	public enum Type2FileType {
		NDEF_FILE
	}
	
	public static final int T2T_MEMORY_HEADER_NUMBER_OF_BYTES = 16;

	/**
	 * The first byte address of the T2T area (after header areas)
	 */
	public static final byte T2T_AREA_FIRST_BYTE_ADDRESS = 16;
	public static final int TYPE2_STATLOCK_BLOCK_ADDRESS = 2;
	public static final int TYPE2_CCFILE_BLOCK_ADDRESS = 3;

	/**
	 * Constructor
	 * 
	 * @param rfReader
	 * @param uid
	 * @throws STException
	 */
	public Type2Tag(RFReaderInterface rfReader, byte[] uid) throws STException {
		super(rfReader);
		mName = "NFC type2 tag";
		mDescription = "NFC type2 - ISO/IEC 14443A";
		mType2Cmd = new Type2CustomCommand(rfReader); 
		mUid = Arrays.copyOf(uid,  uid.length);

		mCCFile = new CCFileType2(mType2Cmd);
		mT2TAreaOffsetInBytes = T2T_AREA_FIRST_BYTE_ADDRESS;
		computeT2TAreaSizeInBytes();

		mCache = new TagCache();
		mCache.add(mCCFile);

		mNdefCmd = new NdefType2Command(rfReader);

		try {
			computeDynamicLockAreaLocation();
			computeTlvsAreaSizeInBytes();
		} catch (STException e) {
			e.printStackTrace();
			mErrorDuringTlvParsing = true;
			mDynamicLockAreaBlockOffset = (mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes) / getBlockSizeInBytes(); // initialize to last block offset + 1
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes;
		}

		// Compute list of OTP blocks
		mOtpBlocksList = new ArrayList<Integer>();
		mOtpBlocksList.add(TYPE2_STATLOCK_BLOCK_ADDRESS);
		mOtpBlocksList.add(TYPE2_CCFILE_BLOCK_ADDRESS);
		mOtpBlocksList.add(mDynamicLockAreaBlockOffset);

		mType2Cmd.setOtpBlocksList(mOtpBlocksList);

	}

	public Type2Command getType2Command() {
		return mType2Cmd;
	}

	public int getBlockSizeInBytes() {
		return mType2Cmd.getBlockSize();
	}

	public List<Integer> getOtpBlocksList() {
		return mOtpBlocksList;
	}
	
	/**
	 * Compute and update the T2T area size
	 * 
	 * @throws STException
	 */
	protected void computeT2TAreaSizeInBytes() throws STException {
		mT2TAreaSizeInBytes = mCCFile.getT2TAreaSize();
	}

	/**
	 * Compute and update the TLVs area size
	 * 
	 * @throws STException
	 */
	protected void computeTlvsAreaSizeInBytes() throws STException {
		List<ControlTlv> tlvList;

		tlvList = parseMemoryForTlv();
		
		if ((tlvList == null) || (tlvList.isEmpty())) {
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes; // all the area is dedicated to NDEF
		}
		else {			
			mTlvsAreaSizeInBytes = mT2TAreaSizeInBytes;

			List<int[]> areasToSkip = computeLockControlAndReservedArea(tlvList);

			for (int[] areaToSkip : areasToSkip) {
				mTlvsAreaSizeInBytes -= areaToSkip[1];
			}

			if (mTlvsAreaSizeInBytes < 0) {
				STLog.e("Invalid TLVs leading to negative TLVs_Area size!");
				mTlvsAreaSizeInBytes = 0;
			}
		}

	}

	/**
	 * Return the data size expected from a read command in Byte<br>
	 */
	public int getReadDataSizeInBytes() {
		return mType2Cmd.getReadDataSize();
	}

	/**
	 * Return the data size expected from a write command in Byte<br>
	 */
	public int getWriteDataSizeInBytes() {
		return mType2Cmd.getWriteDataSize();
	}
	/**
	 * Implementation of {@link CCFileInterface#readCCFile()}
	 * 
	 * @see {@link CCFileInterface#readCCFile()}
	 */
	@Override
	public byte[] readCCFile() throws STException {
		return mCCFile.read();
	}

	/**
	 * Implementation of {@link CCFileInterface#writeCCFile()}
	 * 
	 * @see {@link CCFileInterface#writeCCFile()}
	 */
	@Override
	public void writeCCFile() throws STException {
		mCCFile.write();
	}
	
	@Override
	public void writeCCFile(byte[] buffer) throws STException {
		mCCFile.write(buffer);
	}

	/**
	 * Implementation of {@link CCFileInterface#initEmptyCCFile()}
	 * 
	 * @see {@link CCFileInterface#initEmptyCCFile()}
	 */
	@Override
	public void initEmptyCCFile() throws STException {
		mCCFile.initEmptyCCFile(getMemSizeInBytes());		
	}

	/**
	 * Implementation of {@link CCFileInterface#getCCFileLength()}
	 * 
	 * @see {@link CCFileInterface#getCCFileLength()}
	 */
	@Override
	public int getCCFileLength() throws STException {
		return (mCCFile.getCCLength());
	}
	
	/**
	 * Implementation of {@link CCFileInterface#getCCMagicNumber()}
	 * 
	 * @see {@link CCFileInterface#getCCMagicNumber()}
	 */
	@Override
	public byte getCCMagicNumber() throws STException {
		return (mCCFile.getMagicNumber());
	}

	/**
	 * Implementation of {@link CCFileInterface#getCCMappingVersion()}
	 * 
	 * @see {@link CCFileInterface#getCCMappingVersion()}
	 */
	@Override
	public byte getCCMappingVersion() throws STException {
		return (mCCFile.getCCMappingVersion());
	}

	/**
	 * Implementation of {@link CCFileInterface#getMemSizeInBytes()}
	 * 
	 * @see {@link CCFileInterface#getMemSizeInBytes()}
	 */
	@Override
	public int getMemSizeInBytes() throws STException {
		return getCCMemorySize() + T2T_MEMORY_HEADER_NUMBER_OF_BYTES;
	}

	/**
	 * Implementation of {@link CCFileInterface#getCCMemorySize()}
	 * 
	 * @see {@link CCFileInterface#getCCMemorySize()}
	 */
	@Override
	public int getCCMemorySize() throws STException {
		return (mCCFile.getT2TAreaSize());
	}

	/**
	 * Implementation of {@link CCFileInterface#getCCReadAccess()}
	 * 
	 * @see {@link CCFileInterface#getCCReadAccess()}
	 */
	@Override
	public byte getCCReadAccess() throws STException {
		return (mCCFile.getCCReadAccess());
	}

	/**
	 * Implementation of {@link CCFileInterface#getCCWriteAccess()}
	 * 
	 * @see {@link CCFileInterface#getCCWriteAccess()}
	 */
	@Override
	public byte getCCWriteAccess() throws STException {
		return (mCCFile.getCCWriteAccess());
	}

	/**
	 * Implementation of {@link Type2CommandInterface#read(byte)}
	 * 
	 * @see {@link Type2CommandInterface#read(byte)}
	 */
	@Override
	public byte[] read(byte blockNumber) throws STException {
		return mType2Cmd.read(blockNumber);
	}

	/**
	 * Implementation of {@link Type2CommandInterface#write(byte, byte[])}
	 * 
	 * @see {@link Type2CommandInterface#write(byte, byte[])}
	 */
	@Override
	public byte[] write(byte blockNumber, byte[] data) throws STException {
		return write(blockNumber, data, false);
	}

	/**
	 * Implementation of {@link Type2CommandInterface#write(byte, byte[])}
	 * with option to allow writing of OTP blocks
	 * 
	 * @see {@link Type2CommandInterface#write(byte, byte[])}
	 */
	public byte[] write(byte blockNumber, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		return mType2Cmd.write(blockNumber, data, allowWriteOfOtpBlocks);
	}

	/**
	 * Implementation of {@link Type2CommandInterface#sectorSelectCmdPacket1()}
	 * 
	 * @see {@link Type2CommandInterface#sectorSelectCmdPacket1()}
	 */
	@Override
	public byte[] sectorSelectCmdPacket1() throws STException {
		return mType2Cmd.sectorSelectCmdPacket1();
	}

	/**
	 * Implementation of {@link Type2CommandInterface#sectorSelectCmdPacket2(byte)}
	 * 
	 * @see {@link Type2CommandInterface#sectorSelectCmdPacket2(byte)}
	 */
	@Override
	public byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException {
		return mType2Cmd.sectorSelectCmdPacket2(sectorNumber);
	}

	/**
	 * Implementation of {@link Type2CommandInterface#sectorSelect(byte)}
	 * 
	 * @see {@link Type2CommandInterface#sectorSelect(byte)}
	 */
	@Override
	public byte[] sectorSelect(byte sectorNumber) throws STException {
		return mType2Cmd.sectorSelect(sectorNumber);
	}

	/**
	 * Implementation of {@link CacheInterface#invalidateCache()}
	 * 
	 * @see {@link CacheInterface#invalidateCache()}
	 */
	@Override
	public void invalidateCache() {
		mCache.invalidateCache();
	}

	/**
	 * Implementation of {@link CacheInterface#validateCache()}
	 * 
	 * @see {@link CacheInterface#validateCache()}
	 */
	@Override
	public void validateCache() {
		mCache.validateCache();
	}

	/**
	 * Implementation of {@link CacheInterface#activateCache()}
	 * 
	 * @see {@link CacheInterface#activateCache()}
	 */
	@Override
	public void activateCache() {
		mCache.activateCache();
	}

	/**
	 * Implementation of {@link CacheInterface#deactivateCache()}
	 * 
	 * @see {@link CacheInterface#deactivateCache()}
	 */
	@Override
	public void deactivateCache() {
		mCache.deactivateCache();
	}

	/**
	 * Implementation of {@link CacheInterface#updateCache()}
	 * 
	 * @see {@link CacheInterface#updateCache()}
	 */
	@Override
	public void updateCache() throws STException {
		mCache.updateCache();
	}

	/**
	 * Implementation of {@link CacheInterface#isCacheValid()}
	 * 
	 * @see {@link CacheInterface#isCacheValid()}
	 */
	@Override
	public boolean isCacheValid() {
		return mCache.isCacheValid();
	}

	/**
	 * Implementation of {@link CacheInterface#isCacheActivated()}
	 * 
	 * @see {@link CacheInterface#isCacheActivated()}
	 */
	@Override
	public boolean isCacheActivated() {
		return mCache.isCacheActivated();
	}

	/**
	 * Read a specific number of blocks in a T2T
	 * 
	 * @param firstBlockAddress
	 * @param sizeInBlocks
	 * @return the data read
	 * @throws STException
	 */
	public byte[] readBlocks(int firstBlockAddress, int sizeInBlocks) throws STException {
		return mType2Cmd.readBlocks(firstBlockAddress,  sizeInBlocks);
	}

	/**
	 * Write a specific number of blocks in a T2T
	 * 
	 * @param firstBlockAddress
	 * @param data to write
	 * @throws STException
	 */
	public void writeBlocks(int firstBlockAddress, byte[] data) throws STException {
		writeBlocks(firstBlockAddress, data, false);
	}
	
	/**
	 * Write a specific number of blocks in a T2T with option to allow OTP blocks
	 * 
	 * @param firstBlockAddress
	 * @param data to write
	 * @param allowWriteOfOtpBlocks
	 * @throws STException
	 */
	public void writeBlocks(int firstBlockAddress, byte[] data, boolean allowWriteOfOtpBlocks) throws STException {
		mType2Cmd.writeBlocks(firstBlockAddress, data, allowWriteOfOtpBlocks);
	}

	/**
	 * Read a specific number of bytes within a T2T (regardless static areas of header)<br>
	 * 
	 * @param byteAddress
	 * @param sizeInBytes
	 * @return the data read
	 * @throws STException
	 */
	@Override
	public byte[] readBytes(int byteAddress, int sizeInBytes) throws STException {
		return mType2Cmd.readBytes(byteAddress, sizeInBytes);
	}

	/**
	 * Write a specific number of bytes within a T2T (regardless static areas of header)<br>
	 * 
	 * @param byteAddress
	 * @param data to write
	 * @throws STException
	 */
	@Override
	public void writeBytes(int byteAddress, byte[] data) throws STException {
		writeBytes(byteAddress, data, false);
	}

	/**
	 * Write a specific number of bytes within a T2T (regardless static areas of header) with option to allow OTP bytes<br>
	 * 
	 * @param byteAddress
	 * @param data to write
	 * @param allowWriteOfOtpBytes
	 * @throws STException
	 */
	public void writeBytes(int byteAddress, byte[] data, boolean allowWriteOfOtpBytes) throws STException {
		mType2Cmd.writeBytes(byteAddress, data, allowWriteOfOtpBytes);
	}

	/**
	 * Not Applicable Exception
	 */
	@Override
	public byte[] readSysFile() throws STException {
		throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
	}

	/**
	 * Not Applicable Exception
	 */
	@Override
	public int getSysFileLength() throws STException {
		throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
	}

	/**
	 * Implementation of {@link NdefCommandInterface#writeNdefMessage(NDEFMsg)}
	 * 
	 * @see {@link NdefCommandInterface#writeNdefMessage(NDEFMsg)}
	 */
	@Override
	public void writeNdefMessage(NDEFMsg msg) throws STException {
		if (msg == null) {			
			throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
		}
		
		mCache.remove(mNdefMsg); // cache coherency
		
		List<ControlTlv> tlvList = parseMemoryForTlv();

		int ndefStartAddress = findNdefMsgStartAddress(tlvList);

		List<int[]> areasToSkip = computeMemoryAreasToSkip();

		mNdefCmd.writeNdefMessage(ndefStartAddress, msg, areasToSkip);

		// update Cache with new content
		mNdefMsg = msg.copy(); // need to work on a different NDEFMsg object than the one provided, to avoid modifications which would break cache coherency
		mCache.add(mNdefMsg);
	}

	/**
	 * Implementation of {@link NdefCommandInterface#readNdefMessage()}
	 * 
	 * @see {@link NdefCommandInterface#readNdefMessage()}
	 */
	@Override
	public NDEFMsg readNdefMessage() throws STException {
		if ((mCache.isCacheActivated()) && (mCache.isCacheValid(mNdefMsg))) {
			return mNdefMsg.copy();
		}
		else {
			mCache.remove(mNdefMsg); // cache coherency

			List<ControlTlv> tlvList = parseMemoryForTlv();

			int ndefStartAddress = findNdefMsgStartAddress(tlvList);

			List<int[]> areasToSkip = computeMemoryAreasToSkip();


			mNdefMsg = mNdefCmd.readNdefMessage(ndefStartAddress, areasToSkip);

			// update Cache with new content
			if (mNdefMsg != null) {
				mCache.add(mNdefMsg); 				
			}
			else {
				return null;
			}
		}
		return mNdefMsg.copy();
	}

	/**
	 * This method lists memory areas to skip when reading or writing take into account effective Type 2 Tag memory including:<br>
	 * - Mandatory header<br>
	 * - Static LCK & CC files<br>
	 * - Reserved memory areas<br>
	 *  
	 * @return list of memory areas to skip (<offset>,<size>)
	 * @throws STException
	 */
	protected List<int[]> computeMemoryAreasToSkip() throws STException {
		int controlTlvSize = 0;
		List<ControlTlv> tlvList;

		tlvList = parseMemoryForTlv();

		if ((tlvList == null) || (tlvList.isEmpty())) {
			return null;
		} else {
			// Build a list of areas to skip (h/w protected areas)
			List<int[]> areasToSkip = computeLockControlAndReservedArea(tlvList);

			// size of the TLVs
			for (ControlTlv tlv : tlvList) {
				byte tlvType = tlv.getType();
				int tlvSize = tlv.getTlvSize();

				// Lock Control, Memory Control and NULL TLVs
				if ((tlvType == 1) || (tlvType == 2)
						|| (tlvType == 0)) {
					controlTlvSize += tlvSize;
				}

				if (tlvType == 3) {	// only TLVs prior to NDEF TLV should be removed
					break;
				}
			}

			// Add TLVs area to the list of the areas to skip
			addAreaToSkip(areasToSkip, T2T_AREA_FIRST_BYTE_ADDRESS, controlTlvSize);

			return areasToSkip;
		}
	}

	/**
	 * Compute Lock control and Reserved areas to skip when writing or reading
	 * 
	 * @param listOfTlv
	 * @return list of areas to skip (<offset>,<size>)
	 */
	public List<int[]> computeLockControlAndReservedArea(List<ControlTlv> listOfTlv) throws STException {

		List<int[]> myList = new ArrayList<int[]>();

		if (listOfTlv == null)
			return null;

		for (int index = 0; index < listOfTlv.size(); index++) {

			if (listOfTlv.get(index).getType() == 1) {	// Lock Control TLV

				DynamicLockType2Configuration tlv = new DynamicLockType2Configuration(listOfTlv.get(index));
				int offsetInBytes = tlv.getDlaFirstByteAddress();
				int sizeInBytes = tlv.getDlaNbrBytes();
				// For T2Ts, each lock byte locks 4 data bytes: round to multiple of 4
				sizeInBytes = 4*Helper.divisionRoundedUp(sizeInBytes, 4);

				addAreaToSkip(myList, offsetInBytes, sizeInBytes);

			} else if (listOfTlv.get(index).getType() == 2) {	// Memory Control TLV

				ReservedAreaType2Configuration tlv = new ReservedAreaType2Configuration(listOfTlv.get(index));
				addAreaToSkip(myList, tlv.getRaFirstByteAddress(), tlv.getRaSize());

			}
		}

		return (myList);

	}

	/**
	 * Add an area to skip and rebuild the list in an ascending order<br>
	 * If areas overlaps, areas are merged
	 * 
	 * @param myList
	 * @param offsetInBytes
	 * @param sizeInBytes
	 */
	private void addAreaToSkip(List<int[]> myList, int offsetInBytes, int sizeInBytes) {
		int[] areaConfig;
		int i = 0;

		areaConfig = new int[2];
		areaConfig[0] = offsetInBytes;
		areaConfig[1] = sizeInBytes;

		// Find the index where to add the area to skip
		for (i = 0; i < myList.size(); i++) {
			if (offsetInBytes > myList.get(i)[0]) {
				continue;
			} else {
				break;
			}
		}
		myList.add(i, areaConfig);

		// Merge areas if they overlaps
		i = 0;
		while (i + 1 < myList.size()) {
			int offset1 = myList.get(i)[0];
			int size1 = myList.get(i)[1];
			int offset2 = myList.get(i + 1)[0];
			int size2 = myList.get(i + 1)[1];

			if (offset1 + size1-1 >= offset2 + size2-1) {
				myList.remove(i + 1);

			}
			else if (offset1 + size1-1 >= offset2) {
				myList.get(i)[1] = offset2 + size2 - offset1;
				myList.remove(i + 1);
			} else {
				i++;
			}
		}

	}

	/**
	 * Compute the address of the beginning of the NDEF messages by scanning the TLVs in the tag memory
	 * 
	 * @return first byte address of the NDEF message
	 * @throws STException
	 */
	public int findNdefMsgStartAddress() throws STException {
		int address = T2T_AREA_FIRST_BYTE_ADDRESS;
		int tlvSize;
		
		do {
			ControlTlv tlv = decodeTlvFromTag(address);
			tlvSize = tlv.getTlvSize();
			if (tlvSize > 0) {
				if ((tlv.getType() == 0) &&
					((address == T2T_AREA_FIRST_BYTE_ADDRESS) || ((address %4) == 0))){
					// NULL TLV at the start of the T2T area or on a block boundary
					return address;
				}
				else if (readBytes(address, 1)[0] == 3) {
					// NDEF Message TLV found
					return address;
				}
			}
			address += tlvSize;  
		} while (tlvSize > 0);
		return (address);
		
	}

	/**
	 * Compute the address of the beginning of the NDEF messages taking into account the provided list of TLVs 
	 * 
	 * @param listOfTlv
	 * @return first byte address of the NDEF message
	 * @throws STException
	 */
	public int findNdefMsgStartAddress(List<ControlTlv> listOfTlv) throws STException {
		int address = T2T_AREA_FIRST_BYTE_ADDRESS;
		int index = 0;
		int tlvSize = 0;

		if (listOfTlv.isEmpty())
			return address;

		do {						
			ControlTlv tlv = listOfTlv.get(index);
			tlvSize = tlv.getTlvSize();
			byte tlvType = tlv.getType();

			if (tlvType == 3) {	// NDEF Message TLV
				return (address);
			}

			if (tlvType == -2)	// Terminator TLV
				return address;
			
			
			index++;
			address += tlvSize;

		} while ((index < listOfTlv.size()) && (tlvSize > 0)); 
		
		return (address);
	}

	/**
	 * This method will read 5 bytes from the given byte address<br>
	 * They hold the TLV tag and length, followed by the static or dynamic control area configuration of the TLV (if it has).<br>
	 * It should be routed in order to decode the TLV.
	 * 
	 * @param byteAddress
	 * The aimed byte address in the tag.
	 * @return The decoded TLV.
	 * @throws STException
	 */
	public ControlTlv decodeTlvFromTag(int byteAddress) throws STException {

		byte[] buffer = readBytes(byteAddress, 5);
		return new ControlTlv(buffer);
	}

	/**
	 * Returns the TLV size at the given byte Address of the tag.
	 * @param byteAddress
	 * @return int
	 * @exception STException
	 */
	public int computeTlvSize(int byteAddress) throws STException {
		byte[] buffer = readBytes(byteAddress, 5);
		ControlTlv discoveredTlv = new ControlTlv(buffer);
		return discoveredTlv.getTlvSize();
	}

	/**
	 * Parse a buffer to retrieve TLVs list, assuming beginning of the buffer start with TLV preamble
	 * 
	 * @param buffer
	 * @return list of TLVs
	 * @throws STException
	 */
	public List<ControlTlv> parseBufferForTlvList(byte[] buffer) throws STException {
		return parseBufferForTlvList(buffer, 0);
	}

	/**
	 * Parse a buffer to retrieve TLVs list starting from <offset>
	 * 
	 * @param buffer
	 * @param offsetAddress
	 * @return list of TLVs
	 * @throws STException
	 */
	public List<ControlTlv> parseBufferForTlvList(byte[] buffer, int offsetAddress) throws STException {
		int tlvSize;

		List<ControlTlv> tlvList = new ArrayList<ControlTlv>();

		int offset = offsetAddress;
		do {
			if (buffer.length > offset) {
				ControlTlv discoveredTlv = new ControlTlv(buffer, offset);
				tlvSize = discoveredTlv.getTlvSize();
				if (tlvSize == 0) {
					// invalid TLV
					return tlvList;
				}
				tlvList.add(discoveredTlv);				
				offset += tlvSize;
			} else {
				return tlvList;
			}	
		} while (true);	
	}

	/**
	 * This method will parse the tag for Tlvs until the Terminator Tlv or a zero size Tlv.<br>
	 * Then, it will record the Tlvs located at the memory in a list.
	 * @return The list of the TLVs recorded at the memory.
	 * @throws STException
	 */
	public List<ControlTlv> parseMemoryForTlv() throws STException {
		int offsetAddress = T2T_AREA_FIRST_BYTE_ADDRESS;
		int tlvSize = 0;

		List<ControlTlv> tlvList = new ArrayList<ControlTlv>();

		do {						
			ControlTlv discoveredTlv = decodeTlvFromTag(offsetAddress);

			tlvSize = discoveredTlv.getTlvSize();
			byte tlvType = discoveredTlv.getType();

			if (tlvSize > 0) {
				// Terminator TLV ends the list
				if (tlvType == -2) {
					tlvList.add(discoveredTlv);
					return tlvList;
				}

				// A NULL TLV as first TLV means there are no TLVs to consider
				if ((tlvType == 0) && (tlvList.isEmpty())) {
					return tlvList;
				}

				// add the new TLV to the list
				tlvList.add(discoveredTlv);				
			}

			offsetAddress += tlvSize;
		} while (tlvSize > 0);	// Put the guard against the invalid TLV size		


		return tlvList;
	}

	/**
	 * Get current TLVs from the T2T so that they can be reused for rewriting later
	 * 
	 * @return all TLVs parsed from the tag memory
	 * @throws STException
	 */
	public byte[] getCurrentTlvs() throws STException {
		byte[] tlvData = new byte[0];

		List<ControlTlv> tlvList;

		tlvList = parseMemoryForTlv();
		
		for (ControlTlv tlv : tlvList) {
			tlvData = Helper.concatenateByteArrays(tlvData, tlv.rebuildBufferFromTlv());
			}
		
		return tlvData;
	}

	/**
	 * Write bytes within the T2T area taking into account excluded areas.<br>
	 * Excluded areas are the header, static lock and CC files areas but also lock bits and reserved areas of the Type Tag<br>
	 * The writing of the NDEF file will start at a logical 0 offset in the resulting areas.<br>
	 * If it overlaps with a lock bytes area, the mapping on data blocks will work as if the data was written into a whole area.
	 * 
	 * @param byteAddress: corresponding to an address from the beginning of the T2T area 
	 * @param data
	 * @exception {@link STException}
	 */
	public void writeBytesInT2TArea(int byteAddress, byte[] data) throws STException {
		List<int[]> areasToSkip = computeMemoryAreasToSkip();

		mNdefCmd.writeBytesInTlvsArea(byteAddress, data, areasToSkip);
	}

	/**
	 * Read bytes within the T2T area taking into account excluded areas.<br>
	 * Excluded areas are the system and static lock files areas but also lock bits and reserved areas of the Type Tag<br>
	 * The reading of the NDEF file will start at a logical 0 offset in the resulting areas.<br>
	 * If it overlaps with a lock bytes area, the mapping on data blocks will work as if the data was in a whole area.
	 * @param byteAddress: corresponding to an address from the beginning of the T2T area
	 * @param nbOfBytesToRead: number of bytes to be read in the NDEF area
	 * @return The requested bytes as a byte array.
	 * @exception STException
	 */
	public byte[] readBytesFromT2TArea(int byteAddress, int nbOfBytesToRead) throws STException {
		List<int[]> areasToSkip = computeMemoryAreasToSkip();

		return mNdefCmd.readBytesFromTlvsArea(byteAddress, nbOfBytesToRead, areasToSkip);
	}

	/**
	 * Get T2T Area size in bytes.
	 */
	public int getT2TAreaSizeInBytes() { 
		return mT2TAreaSizeInBytes;
	}

	/**
	 * Get Tlvs area size in bytes.<br>
	 * The TLVs area is the region of the T2T where it is possible to read & write (areas excluded are: header, CC, reserved and static lock areas)
	 */
	public int getTlvsAreaSizeInBytes() {
		return mTlvsAreaSizeInBytes;
	}

	/**
	 * Find Dynamic Lock Area location (first byte address) scanning the parsing Tlvs
	 * and update the dynamic lock area block offset
	 */
	private void computeDynamicLockAreaLocation() throws STException {
		List<ControlTlv> tlvList = parseMemoryForTlv();

		if ((tlvList != null) && (!tlvList.isEmpty())) {
			for (ControlTlv tlv : tlvList) {

				if (tlv.getType() == 1) {	// Lock Control TLV

					DynamicLockType2Configuration dynamicLockConf = new DynamicLockType2Configuration(tlv);
					int offsetInBytes = dynamicLockConf.getDlaFirstByteAddress();

					mDynamicLockAreaBlockOffset = offsetInBytes / getBlockSizeInBytes();
					return;
				}
			}
		}

		// No lock control TLV
		mDynamicLockAreaBlockOffset = (mT2TAreaOffsetInBytes + mT2TAreaSizeInBytes) / getBlockSizeInBytes(); // initialize to last block offset + 1
	}

	public int getDynamicLockAreaBlockOffset() {
		return mDynamicLockAreaBlockOffset;
	}

	public boolean errorDuringTlvParsing() {
		return mErrorDuringTlvParsing;
	}
}
