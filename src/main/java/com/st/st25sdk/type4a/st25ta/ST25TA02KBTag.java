/*
 * Describes one tag model directly on ST25TATag by setting its name and memory size, and meets
 * SignatureInterface with four methods that each throw an STException instead of returning data.
 */
package com.st.st25sdk.type4a.st25ta;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.SignatureInterface;

public class ST25TA02KBTag extends ST25TATag implements SignatureInterface {
    public ST25TA02KBTag(RFReaderInterface tag, byte[] uid) throws STException {
        // Name and size are set after the ST25TATag constructor finishes, so they replace its
        // values.
        super(tag, uid);
        mName = "ST25TA02KB";
        mMemSize = 256;
    }

    /**
     * Sends nothing to the tag; callers always get code IMPLEMENTED_IN_NDA_VERSION and must handle
     * it.
     */
    @Override
    public byte getKeyIdNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public boolean isSignatureOkNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public byte[] readSignatureNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }

    @Override
    public String getDecodedCertificateNDA() throws STException {
        throw new STException(STException.STExceptionCode.IMPLEMENTED_IN_NDA_VERSION);
    }
}
