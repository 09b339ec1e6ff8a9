/*
 * STAND-IN base for a reader with simulated tags in its field; it is not a real reader. A frame the
 * simulated tags do not answer (decode gives null), or an empty frame, gets no response
 * (STException RFREADER_NO_RESPONSE).
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

public abstract class TagReaderStandIn implements RFReaderInterface {

    @Override
    public int getMaxTransmitLengthInBytes() {
        return 256;
    }

    @Override
    public byte[] transceive(Object frameMode, String commandName, byte[] data) throws STException {
        byte[] response = (data == null || data.length == 0) ? null : decode(frameMode, data);
        if (response == null) {
            throw new STException(STException.STExceptionCode.RFREADER_NO_RESPONSE);
        }
        return response;
    }

    /**
     * @return the answer of the tags in the field to a non-empty frame, or null for no response
     */
    protected abstract byte[] decode(Object frameMode, byte[] data) throws STException;
}
