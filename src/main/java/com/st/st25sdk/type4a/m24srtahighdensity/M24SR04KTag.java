package com.st.st25sdk.type4a.m24srtahighdensity;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Class to handle M24SR04 tags.
 */
public class M24SR04KTag extends M24SRTag {
    /**
     * M24SR04K Product Data
     *
     * @param tag RFReaderInterface
     */
    public M24SR04KTag(RFReaderInterface tag, byte[] uid) throws STException {
        super(tag, uid);
        mName = "M24SR04";
        mTypeDescription = NFCTag.DYNAMIC_NFC_RFID_TAG;
        mMemSize = 512;
    }
}
