package com.st.st25sdk;

/**
 * Signature of the tag's UID. Its members are implemented in the NDA version of the library.
 */
public interface SignatureInterface {

    byte getKeyIdNDA() throws STException;

    boolean isSignatureOkNDA() throws STException;

    byte[] readSignatureNDA() throws STException;

    String getDecodedCertificateNDA() throws STException;
}
