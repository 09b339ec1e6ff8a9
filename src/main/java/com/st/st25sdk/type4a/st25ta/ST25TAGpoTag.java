package com.st.st25sdk.type4a.st25ta;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Base of the ST25TA tags with a GPO, configured by a byte of the system file.
 */
public class ST25TAGpoTag extends ST25TATag {

    /** Offset of the GPO configuration byte in the system file */
    public static final int SYS_FILE_GPO_OFFSET = 2;

    public ST25TAGpoTag(RFReaderInterface reader, byte[] uid) throws STException {
        super(reader, uid);
    }

    public byte getGpoConfig() throws STException {
        return readSysFile()[SYS_FILE_GPO_OFFSET];
    }

    public void setGpoConfig(byte gpoConfig) throws STException {
        updateSysFile(SYS_FILE_GPO_OFFSET, new byte[] { gpoConfig });
    }
}
