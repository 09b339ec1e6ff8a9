/*
 * Models the 32-bit ANDEF configuration register of an ST25TN tag as four named bit fields over
 * one block, with typed getters and setters for each field. The static factory fixes the register
 * name, the bit-layout text, read-write access and 32-bit size. The constructor passes these to
 * STType2Register and then registers the field masks. Every accessor looks its field up by the
 * same name string used at construction, so renaming a field means changing it in both places.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

/**
 * ST25TN Register - ANDEF Configuration
 * 
 */
public class ST25TNRegisterAndefConfiguration extends STType2Register {

  /**
   * Static constructor of ST25TNRegisterAndefConfiguration class
   * 
   * @param type2Command
   *          Command container
   * @param block
   *          Block address
   * @return ST25TNRegisterAndefConfiguration
   */
  public static ST25TNRegisterAndefConfiguration newInstance(Type2Command type2Command, int block) {
    // The layout text marks bits 31:16, 13:11, 9 and 7:6 as RFU, and none of those bits get a
    // field below, so no accessor touches them.
    String registerName = "ANDEF_CFG";
    String registerContentDescription = "Bits [31:16] : RFU\n"
        + "Bits [15:14] : ANDEF_BYTE\n" + "Bits [13:11] : RFU\n"
        + "Bit  [10]    : ANDEF_UTC_EN\n" + "Bit  [9]     : RFU\n"
        + "Bit  [8]     : ANDEF_CUSTOM_EN\n" + "Bits [7:6]   : RFU\n"
        + "Bits [5:0]   : ANDEF_BLOCK\n";
    return new ST25TNRegisterAndefConfiguration(type2Command, block, registerName,
        registerContentDescription, RegisterAccessRights.REGISTER_READ_WRITE,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  /**
   * ST25TNRegisterAndefConfiguration constructor.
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
  public ST25TNRegisterAndefConfiguration(Type2Command type2Command, int block,
      String registerName, String registerContentDescription,
      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      // The anonymous ArrayList subclass fills itself in its instance initializer before
      // createFieldHash receives it. Each mask gives the field's position in the 32-bit word:
      // 0x003F is bits 5 to 0, 0x0100 is bit 8, 0x0400 is bit 10 and 0xC000 is bits 15 and 14.
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          add(new STRegisterField("ANDEF_BLOCK",
              "Block Number for the beginning of the ANDEF context\n", 0x003F));
          add(new STRegisterField("ANDEF_CUSTOM_EN",
              "Indicates if ANDEF_CUSTOM_MSG is appended in ANDEF message\n", 0x0100));
          add(new STRegisterField("ANDEF_UTC_EN",
              "Indicates if ANDEF Unique Tap Code is appended in ANDEF message\n", 0x0400));
          add(new STRegisterField("ANDEF_BYTE",
              "Byte number into ANDEF_BLOCK for the beginning of the ANDEF context\n", 0xC000));
        }
      });
    }
  }

  public byte getAndefBlock() throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_BLOCK");
    // The cast keeps the low 8 bits of the returned int, and the 6-bit ANDEF_BLOCK mask allows at
    // most 64 distinct values.
    return (byte) f.getValue();
  }

  public void setAndefBlock(byte block) throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_BLOCK");
    f.setValue(block);
  }

  public boolean isAndefCustomMsgEnabled() throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_CUSTOM_EN");
    int value = f.getValue();
    // Returns true only when the field reads as exactly 1; any other value, including 0, gives
    // false.
    return (value == 1) ? true : false;
  }

  public void enableAndefCustomMsg(boolean enable) throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_CUSTOM_EN");
    // The boolean becomes 1 or 0 before it goes to the field, and the UTC pair below does the same
    // on the bit-10 field.
    f.setValue(enable ? 1 : 0);
  }

  public boolean isUniqueTapCodeEnabled() throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_UTC_EN");
    int value = f.getValue();
    return (value == 1) ? true : false;
  }

  public void enableUniqueTapCode(boolean enable) throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_UTC_EN");
    f.setValue(enable ? 1 : 0);
  }

  /**
   * ANDEF_BYTE spans two bits (mask 0xC000), so it can hold only four distinct values.
   */
  public byte getAndefByte() throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_BYTE");
    return (byte) f.getValue();
  }

  public void setAndefByte(byte andefByte) throws STException {
    STRegisterField f = this.getRegisterField("ANDEF_BYTE");
    f.setValue(andefByte);
  }
}
