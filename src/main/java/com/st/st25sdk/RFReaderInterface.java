package com.st.st25sdk;

/**
 * The NFC reader, handed in by the application that owns it. Every command of the library goes
 * through transceive.
 */
public interface RFReaderInterface {

    enum TransceiveMode {
        NORMAL
    }

    /**
     * Sends a frame to the tag and returns its answer.
     *
     * @param frameMode the frame mode enum of the calling command class, or null
     * @param commandName name of the command, for logging
     * @param data the frame
     * @return the tag's answer
     * @throws STException RFREADER_NO_RESPONSE or TAG_NOT_IN_THE_FIELD when the tag does not answer
     */
    byte[] transceive(Object frameMode, String commandName, byte[] data) throws STException;

    /**
     * @return the longest frame, in bytes, that the reader can send
     */
    int getMaxTransmitLengthInBytes();
}
