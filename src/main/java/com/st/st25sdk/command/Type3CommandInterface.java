package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * An interface for the commands of the ISO/IEC JTC 1 18092 (NFCIP-1/ECMA-340) specification.
 */
public interface Type3CommandInterface {

    /**
     * Transmits a SENSF_REQ frame to collect a SENSF_RES frame.
     * If the SENSF_REQ contains the wildcard system code (SC = FFFFh),
     * the tag does not use the Request Code other than 00 as a guidance for
     * processing the two-byte system code field (CID and SYSx)
     *
     * @param systemCode  : system code
     * @param requestCode : request code indicates 0 or 01 - system code or additional information exchange.
     * @param timeSlotNumberCode   : Time Slot Number Request.
     *                    This parameter indicates the number of slots that is
     *                    required to collect SENSF_RES response packets. Values: 00 or 01 or 03 or 07 or 0F.
     * @return the response to the command.
     * @throws STException "Bad parameter" - "NO TAG answered the SENSF_RES" - "RF transmission error"
     */
    byte[] sensF(byte[] systemCode, byte requestCode, byte timeSlotNumberCode) throws STException;

    /**
     * Read data block(s) as indicated by 2 byte Service Code
     * and 2 byte Block Number in the list for the passed Service.
     * Manufacturer ID(= NFCId2) should be obtained from the before.
     *
     * @param nfcId2   : Manufacturer ID(= NFCId2)
     * @param services:    Service code list specified in TS 102 622 requirement REQ_024
     * @param blocks:      Block list specified in TS 102 622 requirement REQ_024
     * @return the response to the command.
     * @throws STException "Bad parameter" - "NO TAG answered the SENSF_RES" - "RF transmission error"
     */
    byte[] check(byte[] nfcId2, int[] services, int[] blocks) throws STException;

    /**
     * Update data block(s) as indicated by 2 byte Service Code
     * and 2 byte Block Number in the list for the passed Service.
     * System Code and Manufacturer ID(= NFCId2) should be obtained from poll_response
     *
     * @param nfcId2     : Manufacturer ID(= NFCId2)
     * @param services   : Service code list specified in TS 102 622 requirement REQ_024
     * @param blocks     : Block list specified in TS 102 622 requirement REQ_024
     * @param blockData: data block(s) specified in TS 102 622 requirement REQ_024
     * @return the response to the command.
     * @throws STException "Bad parameter" - "NO TAG answered the SENSF_RES" - "RF transmission error"
     */
    byte[] update(byte[] nfcId2, int[] services, int[] blocks, byte[] blockData) throws STException;

}
