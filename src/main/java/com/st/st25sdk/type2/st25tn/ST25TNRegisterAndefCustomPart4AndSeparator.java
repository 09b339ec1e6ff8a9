/*
 * Maps a 32-bit block whose low 16 bits carry the CUSTOM_4 part of the ANDEF custom message and
 * whose next 8 bits hold a separator byte. The top byte is RFU and has no field. The factory fixes
 * the name, the layout text and read-write 32-bit access, and each accessor fetches its field by
 * name.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterAndefCustomPart4AndSeparator extends STType2Register {

  public static ST25TNRegisterAndefCustomPart4AndSeparator newInstance(Type2Command type2Command,
      int block) {
    String registerName = "ANDEF_CUSTOM_4_AND_SEP";
    String registerContentDescription = "Bits [31:24] : RFU\n" + "Bits [23:16] : ANDEF_SEP\n"
        + "Bits [15:0]  : CUSTOM_4";

    return new ST25TNRegisterAndefCustomPart4AndSeparator(type2Command, block, registerName,
        registerContentDescription, RegisterAccessRights.REGISTER_READ_WRITE,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  public ST25TNRegisterAndefCustomPart4AndSeparator(Type2Command type2Command, int block,
      String registerName, String registerContentDescription,
      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          // The field name CUSTOM also appears in ST25TNRegisterAndefCustom, but each register
          // builds its own field hash, so the names do not clash.
          add(new STRegisterField("CUSTOM", "CUSTOM\n", 0x0000FFFF));
          add(new STRegisterField("ANDEF_SEP", "ANDEF_SEP\n", 0x00FF0000));
        }
      });

    }
  }

  /**
   * Only 16 bits belong to CUSTOM here, against 32 in the per-block custom registers.
   */
  public void setAndefCustMsg(int andefCustMsg) throws STException {
    STRegisterField f = this.getRegisterField("CUSTOM");
    f.setValue(andefCustMsg);
  }

  public int getAndefCustMsg() throws STException {
    STRegisterField f = this.getRegisterField("CUSTOM");
    return f.getValue();
  }

  public void setAndefSeparator(byte andefSeparator) throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_SEP");
    f.setValue(andefSeparator);
  }

  public byte getAndefSeparator() throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_SEP");
    // The cast keeps the low 8 bits of the returned int, so a separator value above 127 comes back
    // negative.
    return (byte) f.getValue();
  }
}
