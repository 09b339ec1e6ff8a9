/*
 * STAND-IN for a reader with an NFC Forum Type 4 tag in its field; it is not a real reader or tag.
 * On top of the ISO 14443-A stand-in, once the tag is selected, it decodes the ISO 7816-4 APDUs
 * sent in ISO14443A_TYPE4A_STANDARD_FRAME mode: SELECT of the NDEF tag application (mapping 2.0)
 * and of its files, READ BINARY and UPDATE BINARY of the selected file. The application holds a CC
 * file (E103) listing its NDEF files (0001, 0002, ...), the NDEF files and a system file (E101:
 * length, GPO configuration byte at offset 2, UID at offset 8). Errors answer the status words of
 * ISO 7816-4: 6A 82 unknown application or file, 6B 00 offset past the file's end, 67 00 wrong
 * length (also Lc above MLc or Le above MLe), 69 86 no file selected, 6D 00 unknown INS.
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.command.Iso14443aCommand;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Type4TagReader extends Iso14443aTagReader {

    private static final byte[] NDEF_APPLICATION = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
    private static final int MLE = 0xF6;
    private static final int MLC = 0xF6;

    private final Map<Integer, byte[]> mFiles = new HashMap<Integer, byte[]>();
    private boolean mApplicationSelected;
    private byte[] mSelectedFile;

    /**
     * @param ndefFileCount number of NDEF files
     * @param ndefFileSize size of each NDEF file, NLEN included
     */
    public Type4TagReader(byte[] uid, int ndefFileCount, int ndefFileSize) {
        super(uid, (byte) 0x20);
        byte[] cc = new byte[7 + 8 * ndefFileCount];
        cc[1] = (byte) cc.length;
        cc[2] = 0x20;
        cc[4] = (byte) MLE;
        cc[6] = (byte) MLC;
        for (int i = 0; i < ndefFileCount; i++) {
            byte[] tlv = { 0x04, 0x06, 0x00, (byte) (i + 1), (byte) (ndefFileSize >> 8), (byte) ndefFileSize, 0x00, 0x00 };
            System.arraycopy(tlv, 0, cc, 7 + 8 * i, 8);
            mFiles.put(i + 1, new byte[ndefFileSize]);
        }
        mFiles.put(0xE103, cc);
        byte[] sys = new byte[0x12];
        sys[1] = 0x12;
        sys[2] = 0x11;
        System.arraycopy(mUid, 0, sys, 8, Math.min(mUid.length, 7));
        mFiles.put(0xE101, sys);
    }

    /**
     * @return the file itself, as the tag holds it
     */
    public byte[] getFile(int fileId) {
        return mFiles.get(fileId);
    }

    @Override
    protected byte[] answer(Object frameMode, byte[] data) {
        if (frameMode != Iso14443aCommand.iso14443aFrameMode.ISO14443A_TYPE4A_STANDARD_FRAME || mState != State.ACTIVE
                || data.length < 5 || data[0] != 0x00) {
            return null;
        }
        int p1p2 = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int lc = data[4] & 0xFF;
        byte[] body = Arrays.copyOfRange(data, 5, Math.min(data.length, 5 + lc));
        switch (data[1] & 0xFF) {
            case 0xA4:
                if (data.length < 5 + lc || data.length > 6 + lc) {
                    return sw(0x6700);
                }
                if (p1p2 == 0x0400) {
                    mApplicationSelected = Arrays.equals(body, NDEF_APPLICATION);
                    mSelectedFile = null;
                    return sw(mApplicationSelected ? 0x9000 : 0x6A82);
                }
                byte[] file = (p1p2 == 0x000C && lc == 2 && mApplicationSelected)
                        ? mFiles.get(((body[0] & 0xFF) << 8) | (body[1] & 0xFF)) : null;
                if (file == null) {
                    return sw(0x6A82);
                }
                mSelectedFile = file;
                return sw(0x9000);
            case 0xB0:
                int le = (lc == 0) ? 256 : lc;
                if (data.length != 5 || le > MLE) {
                    return sw(0x6700);
                }
                if (mSelectedFile == null) {
                    return sw(0x6986);
                }
                if (p1p2 + le > mSelectedFile.length) {
                    return sw(0x6B00);
                }
                byte[] read = Arrays.copyOfRange(mSelectedFile, p1p2, p1p2 + le + 2);
                read[le] = (byte) 0x90;
                read[le + 1] = 0x00;
                return read;
            case 0xD6:
                if (data.length != 5 + lc || lc > MLC) {
                    return sw(0x6700);
                }
                if (mSelectedFile == null) {
                    return sw(0x6986);
                }
                if (p1p2 + lc > mSelectedFile.length) {
                    return sw(0x6B00);
                }
                System.arraycopy(body, 0, mSelectedFile, p1p2, lc);
                return sw(0x9000);
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int statusWord) {
        return new byte[] { (byte) (statusWord >> 8), (byte) statusWord };
    }
}
