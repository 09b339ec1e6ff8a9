package com.st.st25sdk;

/**
 * Definitions shared by the tag classes.
 */
public class TagHelper {

    /**
     * Read and write protection of a memory area.
     */
    public enum ReadWriteProtection {
        READABLE_AND_WRITABLE,
        READABLE_AND_WRITE_PROTECTED_BY_PWD,
        READ_AND_WRITE_PROTECTED_BY_PWD,
        READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE
    }
}
