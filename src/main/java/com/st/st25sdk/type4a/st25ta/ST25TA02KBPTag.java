/*
 * Describes one tag model on top of ST25TAGpoTag, setting its name and memory size, and meets
 * SignatureInterface with four methods that each throw an STException instead of reading the tag.
 */
package com.st.st25sdk.type4a.st25ta;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.SignatureInterface;
import com.st.st25sdk.type4a.STType4GpoInterface;

/**
 * Declares no GPO methods itself, so STType4GpoInterface is met by members inherited from
 * ST25TAGpoTag or by interface defaults.
 */
public class ST25TA02KBPTag extends ST25TAGpoTag implements STType4GpoInterface, SignatureInterface {

    /**
     * Create an ST25TA02KB-P tag object.
     *
     * @param tag RFReaderInterface
     */
    public ST25TA02KBPTag(RFReaderInterface tag, byte[] uid) throws STException {
        // Name and size are set after the parent constructor returns, so they replace its values.
        super(tag, uid);
        mName = "ST25TA02KB-P";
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
