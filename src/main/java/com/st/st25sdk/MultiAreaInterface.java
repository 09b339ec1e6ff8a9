package com.st.st25sdk;

/**
 * A tag whose memory is split into areas, numbered from 1.
 */
public interface MultiAreaInterface {

    int getNumberOfAreas() throws STException;

    int getAreaSizeInBytes(int area) throws STException;

    /**
     * @return the length in bits of the password protecting the area
     */
    int getAreaPasswordLength(int area) throws STException;
}
