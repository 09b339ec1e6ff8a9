package com.st.st25sdk;

/**
 * Capability Container of an NFC Forum tag.
 */
public interface CCFileInterface {

    byte[] readCCFile() throws STException;

    void writeCCFile() throws STException;

    void writeCCFile(byte[] ccFile) throws STException;

    void initEmptyCCFile() throws STException;

    int getCCFileLength() throws STException;

    byte getCCMagicNumber() throws STException;

    byte getCCMappingVersion() throws STException;

    int getMemSizeInBytes() throws STException;

    int getCCMemorySize() throws STException;

    byte getCCReadAccess() throws STException;

    byte getCCWriteAccess() throws STException;
}
