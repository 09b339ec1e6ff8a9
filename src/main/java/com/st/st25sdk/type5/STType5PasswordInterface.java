package com.st.st25sdk.type5;

import com.st.st25sdk.STException;

/**
 * A Type 5 tag protected by numbered passwords.
 */
public interface STType5PasswordInterface {

    /**
     * @return the length in bits of the password
     * @throws STException BAD_PARAMETER for a password number the tag does not have
     */
    int getPasswordLength(int passwordNumber) throws STException;
}
