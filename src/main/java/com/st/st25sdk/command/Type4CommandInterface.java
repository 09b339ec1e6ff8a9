package com.st.st25sdk.command;

import com.st.st25sdk.STException;

public interface Type4CommandInterface {

    /**
     * ISO 14443-4 Type4 table 5
     * ISO 7816-4 mapping version 1.0 section 5.4.5
     * ISO 7816-4 mapping version 2.0 section 8.2.1.1
     * CLA: 00
     * INS: A4
     * P1: 00
     * P2: 0C
     * Lc: 02
     * Data: [file ID]
     *
     * @param fileIdentifier : File identifier to register
     * @return The command result
     * @throws STException
     */
    byte[] selectFile(int fileIdentifier) throws STException;

    /**
     * ISO 14443-4 Type4 table 5
     * ISO 7816-4 mapping version 2.0 section 7.1
     * ISO 7816-4 Annex C section C.4
     * CLA: 00
     * INS: A4
     * P1: 00
     * P2: 00
     * Lc: xx
     * Data: 'D2','76','00', '00', '85', '01', '01'
     * Le: xx
     *
     * @param frameType           : CLA Byte
     * @param instructionSelect   : INS Byte
     * @param applicationToSelect : [] buffer of data bytes
     * @return The command result
     * @throws STException
     */
    byte[] select(byte frameType, byte instructionSelect, byte[] applicationToSelect) throws STException;

    /**
     * ISO 7816-4 mapping version 1.0 section 5.4.1
     *
     * @param frameType      CLA Byte
     * @param readInstruction INS Byte
     * @param addressOffset  OFFSET Byte
     * @return The command result
     * @throws STException
     */
    byte[] readBinary(byte frameType, byte readInstruction, byte addressOffset) throws STException;

    /**
     * ISO 7816-4 mapping version 1.0 section 5.4.1
     *
     * @param frameType      CLA Byte
     * @param updateInstruction INS Byte
     * @param data           Data to be written in the tag
     * @return The command result
     * @throws STException
     */
    byte[] updateBinary(byte frameType, byte updateInstruction, byte[] data) throws STException;

    // Predefined Type 4 commands
    /**
     * ISO 14443-4 Type4 table 5
     * ISO 7816-4 mapping version 2.0 section 7.1
     * @return The command result
     * @throws STException
     */
    byte[] selectNdefTagApplication() throws STException;

    /**
     * ISO 7816-4 Annex B.2 : APDU NDEF tag application select
     * @return The command result
     * @throws STException
     */
    byte[] selectNdefTagApplicationMappingVersion2() throws STException;

    /**
     * ISO 7816-4 mapping version 1.0 section 5.4.5.1 scenario NDEF
     * @return The command result
     * @throws STException
     */
    byte[] selectNdefTagApplicationMappingVersion1() throws STException;

    /**
     * ISO 7816-4 mapping version 2.0 section 8.2.1.2 sequence NDEF
     * @return The command result
     * @throws STException
     */
    byte[] selectNdefTagApplicationSequence() throws STException;
}
