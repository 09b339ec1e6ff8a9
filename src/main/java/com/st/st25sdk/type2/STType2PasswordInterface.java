package com.st.st25sdk.type2;

import com.st.st25sdk.STException;

/**
 * STType2 tag password Interface
 */
public interface STType2PasswordInterface 
{
    /**
     * Present a password to memory or configuration area.
     * @param passwordNumber: reference password to consider.
     * @param presentedPassword: password to present.
     * @throws STException
     */
    public void presentPassword(int passwordNumber, byte[] presentedPassword)
            throws STException;

    /**
     * Update the password. 
     * @param passwordNumber: reference password.
     * @param newPassword: password to write.
     * @throws STException
     */
    public void writePassword(int passwordNumber, byte[] newPassword)
            throws STException;
    
    /**
     * Returns length of password
     * @return password length
     */
    public int getPasswordLength()
            throws STException;

    /**
     * Returns the number of the configuration password
     * @return configuration password number
     */
    public int getConfigurationPasswordNumber() 
            throws STException;
}
