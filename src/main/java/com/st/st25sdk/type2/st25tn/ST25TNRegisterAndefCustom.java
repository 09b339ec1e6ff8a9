/*
 * Wraps one 32-bit block that holds a slice of the ANDEF custom message as a single field spanning
 * the whole word. The factory fits the register name and description to the block address, and the
 * two accessors read and write that one field as a plain int.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

/**
 * ST25TN Register - ANDEF Custom message
 * 
 */
public class ST25TNRegisterAndefCustom extends STType2Register {

  public static ST25TNRegisterAndefCustom newInstance(Type2Command type2Command, int block) {
    String registerName = "ANDEF_CUSTOM";
    String registerContentDescription = "Bits [31:0] : CUSTOM";
    // Blocks 60, 61 and 62 get the suffixes _0, _1 and _2, so block 61 yields "ANDEF_CUSTOM_1" and
    // "Bits [31:0] : CUSTOM_1\n". Any other block keeps the bare name, and its description then
    // ends without a newline.
    if (block == 60) {
      registerName += "_0";
      registerContentDescription += "_0\n";
    }
    else if (block == 61) {
      registerName += "_1";
      registerContentDescription += "_1\n";
    }
    else if (block == 62) {
      registerName += "_2";
      registerContentDescription += "_2\n";
    }

    return new ST25TNRegisterAndefCustom(type2Command, block, registerName,
        registerContentDescription, RegisterAccessRights.REGISTER_READ_WRITE,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  /**
   * ST25TNRegisterAndefCustom constructor.
   * 
   * @param type2Command
   *          Command container
   * @param block
   *          Block address
   * @param registerName
   *          Register name
   * @param registerContentDescription
   *          Register content description
   * @param registerAccessRights
   *          Register access rights
   * @param registerDataSize
   *          Register data size
   */
  public ST25TNRegisterAndefCustom(Type2Command type2Command, int block, String registerName,
      String registerContentDescription, RegisterAccessRights registerAccessRights,
      RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          // Mask 0xFFFFFFFF covers all 32 bits, so this one field is the entire register content.
          add(new STRegisterField("CUSTOM", "CUSTOM\n", 0xFFFFFFFF));
        }
      });
    }

  }

  /**
   * All four bytes of the int go into the single CUSTOM field.
   */
  public void setAndefCustMsg(int andefCustMsg) throws STException {
    STRegisterField f = this.getRegisterField("CUSTOM");
    f.setValue(andefCustMsg);
  }

  public int getAndefCustMsg() throws STException {
    STRegisterField f = this.getRegisterField("CUSTOM");
    return f.getValue();
  }
}
