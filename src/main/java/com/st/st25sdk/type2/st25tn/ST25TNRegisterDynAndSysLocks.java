/*
 * Represents the 32-bit block that holds three dynamic lock bytes and one system lock byte, each
 * as its own 8-bit field. Access is REGISTER_READ_WRITE_OTP, and both write paths go through
 * setOtpValue rather than setValue. Callers choose a lock byte by its field name (DYNLOCK_0,
 * DYNLOCK_1, DYNLOCK_2 or SYSLOCK). They can then set one bit by index, set a whole byte, or read
 * the bytes back.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterDynAndSysLocks extends STType2Register {

  public static ST25TNRegisterDynAndSysLocks newInstance(Type2Command type2Command,
      int block) {
    String registerName = "DynAndSysLock";
    String registerContentDescription = "Bits [31:24] : SysLock\n" + "Bits [23:16] : DynLock2\n"
        + "Bits [15:8]  : DynLock1\n" + "Bits [7:0]   : DynLock0\n";
    return new ST25TNRegisterDynAndSysLocks(type2Command, block, registerName,
        registerContentDescription, RegisterAccessRights.REGISTER_READ_WRITE_OTP,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  public ST25TNRegisterDynAndSysLocks(Type2Command type2Command, int block, String registerName,
      String registerContentDescription, RegisterAccessRights registerAccessRights,
      RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          // The masks run from DynLock0 in bits 7:0 up to SysLock in bits 31:24, matching the
          // layout text built in the factory.
          add(new STRegisterField("DYNLOCK_0", "DynLock0\n", 0x000000FF));
          add(new STRegisterField("DYNLOCK_1", "DynLock1\n", 0x0000FF00));
          add(new STRegisterField("DYNLOCK_2", "DynLock2\n", 0x00FF0000));
          add(new STRegisterField("SYSLOCK", "SysLock\n", 0xFF000000));
        }
      });
    }
  }

  public void setLockBit(String lockName, int index) throws STException {
    // Each lock field is 8 bits wide, so only indexes 0 to 7 are accepted; any other index fails
    // with BAD_PARAMETER before the field is looked up.
    if (index < 0 || index > 7) {
      throw new STException(STException.STExceptionCode.BAD_PARAMETER);
    }
    // Sets one bit per call: index 3 gives mask 0x08, and this single-bit mask is what reaches
    // setOtpValue.
    int mask = (1 << index);
    STRegisterField f = this.getRegisterField(lockName);
    f.setOtpValue(mask);
  }

  public boolean isLockBitSet(String lockName, int index) throws STException {
    if (index < 0 || index > 7) {
      throw new STException(STException.STExceptionCode.BAD_PARAMETER);
    }
    STRegisterField f = this.getRegisterField(lockName);
    int value = f.getValue();
    // Shift, then take bit 0: a field value of 0x28 with index 3 gives (0x28 >> 3) & 1 = 1, so
    // true, while index 2 gives 0, so false.
    value = (value >> index) & 0x01;
    return (value == 1) ? true : false;
  }

  /**
   * lockName must be one of the four field names registered in the constructor.
   */
  public void setLockByte(String lockName, byte value) throws STException {
    STRegisterField f = this.getRegisterField(lockName);
    f.setOtpValue(value);
  }

  public byte getDynLock0() throws STException {
    STRegisterField f = this.getRegisterField("DYNLOCK_0");
    // Masking with 0xFF keeps the low 8 bits before the cast to byte, so values above 127 come
    // back negative; the three getters below work the same way.
    return (byte) (f.getValue() & 0xFF);
  }

  public byte getDynLock1() throws STException {
    STRegisterField f = this.getRegisterField("DYNLOCK_1");
    return (byte) (f.getValue() & 0xFF);
  }

  public byte getDynLock2() throws STException {
    STRegisterField f = this.getRegisterField("DYNLOCK_2");
    return (byte) (f.getValue() & 0xFF);
  }

  public byte getSysLock() throws STException {
    STRegisterField f = this.getRegisterField("SYSLOCK");
    return (byte) (f.getValue() & 0xFF);
  }

}
