package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Base of the tags of the family built like the ST25DVC; each subclass builds its own register
 * maps and area list.
 */
public class ST25DVCTag extends ST25DVTag {

    public ST25DVCTag(RFReaderInterface readerInterface, byte[] uid) throws STException {
        super(readerInterface, uid, false);
    }
}
