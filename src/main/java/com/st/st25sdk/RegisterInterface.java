package com.st.st25sdk;

import java.util.List;

/**
 * A tag with configuration registers (kept in EEPROM) and dynamic registers.
 */
public interface RegisterInterface {

    List<STRegister> getRegisterList();

    List<STRegister> getDynamicRegisterList();

    /**
     * Reads every register again from the tag.
     */
    void refreshRegistersStatus() throws STException;

    void refreshDynamicRegistersStatus() throws STException;

    STRegister getRegister(int registerAddress);

    STRegister getDynamicRegister(int registerAddress);
}
