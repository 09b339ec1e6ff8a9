/*
 * Describes one tag model by subclassing M24SRTag and declaring the cache and multi-area
 * interfaces, with no methods of its own.
 */
package com.st.st25sdk.type4a.m24srtahighdensity;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Class to handle M24SR64 tags.
 */
public class M24SR64KTag extends M24SRTag implements CacheInterface,
                                                     MultiAreaInterface {
    /**
     * M24SR64K Product Data
     *
     * @param tag RFReaderInterface
     */
    public M24SR64KTag(RFReaderInterface tag, byte[] uid) throws STException {
        super(tag, uid);
        // Assigned after super() returns, so these three values replace whatever the M24SRTag
        // constructor set.
        mName = "M24SR64";
        mTypeDescription = NFCTag.DYNAMIC_NFC_RFID_TAG;
        mMemSize = 8192;
    }
}
