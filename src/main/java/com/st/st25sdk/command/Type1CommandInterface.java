/*
 * Declares the Type 1 tag command set, one method per command frame, plus three helpers that
 * combine those commands; in Type1Command each helper starts by sending WUPA and then RID.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * Interface which declare all Type 1 protocol commands
 * This means REQA, WUPA, RALL, READ, etc.
 */
public interface Type1CommandInterface {



    /**
     * Format : 0x26
     */
    byte[] reqA()
    throws STException;

    /**
     * Format : 0x52
     */
    byte[] wupA()
    throws STException;

    /**
     * Format : 0x78 followed by 6 times 0x00
     * Response : HR0HR1 + UID0UID1UID2UID3 (Identification Data, LSB)
     */
    byte[] rid()
    throws STException;

    /**
     * Format : 3 times 0x00, UID(LSB)
     * Response : HR0HR1 + UID0UID1UID2UID3UID4UID5UID6 (Identification Data, LSB)
     */
    byte[] rall(byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x01, address, 0x00, UID(LSB)
     * Response : Data of the block
     */
    byte[] read(byte blockAddress, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x53, address, data, UID(LSB)
     * Response : No
     */
    void writeErase(byte blockAddress, byte data, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x1A, address, data, UID(LSB)
     * Response : No
     */
    void writeNoErase(byte blockAddress, byte data, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x10, adds, 0x00 x 8, UID(LSB)
     * Response : Data of one segment
     */
    byte[] rseg(byte adds, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x02, add8, 0x00 x 8 UID(LSB)
     * Response : Data of the 8 blocks
     */
    byte[] read8(byte add8, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x54, add8, data, UID(LSB)
     * Response : No
     */
    void writeErase8(byte add8, byte[] data, byte[] uidLSB)
    throws STException;

    /**
     * Format : 0x1B, add8, data, UID(LSB)
     * Response : No
     */
    void writeNoErase8(byte add8, byte[] data, byte[] uidLSB)
    throws STException;


    /**
     * In Type1Command this returns the first two bytes of the RID response, read after a WUPA.
     */
    byte[] getHr0Hr1()
    throws STException;

    /**
     * In Type1Command this returns the four RID response bytes that follow the first two; that
     * array is the UID argument the addressed commands expect.
     */
    byte[] getUidLSB()
    throws STException;

    /**
     * In Type1Command this uses the four-byte UID to send RALL and returns seven bytes taken from
     * offset 2 of the RALL response.
     */
    byte[] selectType1Tag()
    throws STException;
}
