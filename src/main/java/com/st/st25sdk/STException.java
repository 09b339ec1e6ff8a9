package com.st.st25sdk;

/**
 * Exception raised by the library. It carries an error code and, when the tag or the reader gave
 * one, the data of the failing answer.
 */
public class STException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum STExceptionCode {
        BAD_PARAMETER,
        CMD_FAILED,
        IMPLEMENTED_IN_NDA_VERSION,
        INVALID_CCFILE,
        INVALID_DATA,
        INVALID_DATA_PARAM,
        INVALID_NDEF_DATA,
        NFC_TYPE2_OTP_BLOCK_WRITE_NOT_ALLOWED,
        NFC_TYPE2_STATIC_LOCK_INVALID_VALUES,
        NFC_TYPE2_STATIC_LOCK_LOCKED,
        NFC_TYPE3_ERROR_EXCESSIVE_WRITES,
        NFC_TYPE3_ERROR_MEMORY_ERROR,
        NFC_TYPE3_ERROR_OUT_OF_SCOPE,
        NFC_TYPE3_ERROR_PROPRIETARY_ERROR_CONDITIONS,
        NFC_TYPE3_ERROR_RFU,
        NOT_IMPLEMENTED,
        NOT_SUPPORTED,
        RFREADER_NO_RESPONSE,
        TAG_NOT_IN_THE_FIELD
    }

    private final STExceptionCode mError;
    private final byte[] mErrorData;

    public STException(STExceptionCode error) {
        this(error, null);
    }

    public STException(STExceptionCode error, byte[] errorData) {
        super(error.toString());
        mError = error;
        mErrorData = errorData;
    }

    public STExceptionCode getError() {
        return mError;
    }

    /**
     * @return the data of the answer that caused the error, or null
     */
    public byte[] getErrorData() {
        return mErrorData;
    }
}
