package com.st.st25sdk.type4a.m24srtahighdensity;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.type4a.Type4Tag;

/**
 * Base of the M24SR tags. Their areas are the NDEF files that the CC file lists, numbered from 1.
 */
public class M24SRTag extends Type4Tag {

    public M24SRTag(RFReaderInterface reader, byte[] uid) throws STException {
        super(reader, uid);
    }

    public int getNumberOfAreas() throws STException {
        return getNumberOfNdefFiles();
    }

    public int getAreaSizeInBytes(int area) throws STException {
        return getNdefFileMaxSize(area);
    }

    /**
     * @return 128: each NDEF file has 128-bit read and write passwords
     */
    public int getAreaPasswordLength(int area) throws STException {
        getNdefFileControl(area);
        return 128;
    }
}
