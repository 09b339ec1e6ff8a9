/*
 * Describes the 32-bit block that carries a system byte and two static lock bytes, with the same
 * lock-bit helpers as the dynamic lock register. SYSBLOCK sits in bits 15:8, STATLOCK_0 in bits
 * 23:16 and STATLOCK_1 in bits 31:24. The write methods pass values through setOtpValue, in line
 * with the REGISTER_READ_WRITE_OTP access set by the factory.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterSysBlockAndStaticLocks extends STType2Register {

  public static ST25TNRegisterSysBlockAndStaticLocks newInstance(Type2Command type2Command, int block) {
    String registerName = "SysBlockAndStaticLocks";
    // The layout text names bits 7:0 as BCC, but they get no field below, so no accessor reads or
    // writes them.
    String registerContentDescription = "Bits [31:24] : STATLOCK_1\n" + "Bits [23:16] : STATLOCK_0\n"
        + "Bits [15:8]  : SYSBLOCK\n" + "Bits [7:0]   : BCC\n";

    return new ST25TNRegisterSysBlockAndStaticLocks(type2Command, block, registerName,
        registerContentDescription, RegisterAccessRights.REGISTER_READ_WRITE_OTP,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  public ST25TNRegisterSysBlockAndStaticLocks(Type2Command type2Command, int block,
      String registerName, String registerContentDescription,
      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          add(new STRegisterField("SYSBLOCK", "SysBlock\n", 0x0000FF00));
          add(new STRegisterField("STATLOCK_0", "StatLock_0\n", 0x00FF0000));
          add(new STRegisterField("STATLOCK_1", "StatLock_1\n", 0xFF000000));
        }
      });
    }
  }

  public void setLockBit(String lockName, int index) throws STException {
    // The index range 0 to 7 matches the 8-bit width of each field, and out-of-range values throw
    // BAD_PARAMETER.
    if (index < 0 || index > 7) {
      throw new STException(STException.STExceptionCode.BAD_PARAMETER);
    }
    // Index 0 gives mask 0x01 and index 7 gives 0x80, and only that single bit is passed to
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
    // For example, STATLOCK_0 reading 0x81 with index 7 gives (0x81 >> 7) & 1 = 1, so the bit
    // counts as set.
    value = (value >> index) & 0x01;
    return (value == 1) ? true : false;
  }

  /**
   * Writes the whole byte at once, and lockName must be SYSBLOCK, STATLOCK_0 or STATLOCK_1 as
   * registered above.
   */
  public void setLockByte(String lockName, byte value) throws STException {
    STRegisterField f = this.getRegisterField(lockName);
    f.setOtpValue(value);
  }

  public byte getSysBlock() throws STException {
    STRegisterField f = this.getRegisterField("SYSBLOCK");
    // Masking with 0xFF keeps the low 8 bits before the cast, so values above 127 come back
    // negative; the two static-lock getters below do the same.
    return (byte) (f.getValue() & 0xFF);
  }

  public byte getStatLock0() throws STException {
    STRegisterField f = this.getRegisterField("STATLOCK_0");
    return (byte) (f.getValue() & 0xFF);
  }

  public byte getStatLock1() throws STException {
    STRegisterField f = this.getRegisterField("STATLOCK_1");
    return (byte) (f.getValue() & 0xFF);
  }
}
