/*
 * Specialises Type2Tag for ST tags but adds no behaviour of its own; construction goes straight to
 * the Type2Tag constructor with the same reader and UID.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Implements an ST Type 2 Tag.
 */
public class STType2Tag extends Type2Tag
{
    /**
     * Instantiate an ST Type2 tag
     * @param reader the reader used to transceive commands to the tag.
     * @param uid the tag uid.
     */
    public STType2Tag(RFReaderInterface reader, byte[] uid)
            throws STException
    {
        super(reader, uid);
    }

}
