package com.st.st25sdk.type4a;

import com.st.st25sdk.STException;

/**
 * A Type 4 tag with a GPO, whose configuration byte is kept in the tag's system file.
 */
public interface STType4GpoInterface {

    byte getGpoConfig() throws STException;

    void setGpoConfig(byte gpoConfig) throws STException;
}
