/*
 * Type 4 tag class that adds nothing to Type4Tag; its constructor only forwards the reader and
 * UID.
 */
package com.st.st25sdk.type4a.st25ta;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.type4a.Type4Tag;

/**
 * Base of the ST25TA tags.
 */
public class ST25TATag extends Type4Tag {

    public ST25TATag(RFReaderInterface reader, byte[] uid) throws STException {
        super(reader, uid);
    }
}
