package com.st.st25sdk;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * CRC of the fast transfer segments: a CRC-32 on 4 bytes, MSB first.
 */
public class Crc {

    public static byte[] computeCrc(byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return Helper.convertIntTo4BytesHexaFormat((int) crc.getValue());
    }
}
