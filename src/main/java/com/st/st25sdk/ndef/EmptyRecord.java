/*
 * Models an NDEF record whose type name format is forced to 0, even over a header read from a
 * stream, and whose payload always reads as null.
 */
package com.st.st25sdk.ndef;

import java.io.ByteArrayInputStream;

public class EmptyRecord extends NDEFRecord {

    public EmptyRecord() {
        super();
        setTnf( (short) 0 );
    }

    public EmptyRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        setTnf( (short) 0 );
    }

    @Override
    public byte[] getPayload() {
        return null;
    }

    public String toString() {
        return "Empty Record\n";
    }
    
}
