/*
 * Exposes the read-only 32-bit product identification block as three fields: a 16-bit product
 * code, an 8-bit version and an 8-bit key identifier. The factory sets REGISTER_READ_ONLY, and the
 * class offers only getters. Each getter reads its field by the name given at construction.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterProductIdentification extends STType2Register {

  public static ST25TNRegisterProductIdentification newInstance(Type2Command type2Command,
      int block) {
    String registerName = "ProductIdentification";
    String registerContentDescription = "Bits [31:24] : KeyId\n" + "Bits [23:16] : Product version\n"
        + "Bits [15:0] : Product Code\n";

    return new ST25TNRegisterProductIdentification(type2Command, block, registerName,
        registerContentDescription,
        RegisterAccessRights.REGISTER_READ_ONLY,
        RegisterDataSize.REGISTER_DATA_ON_32_BITS);
  }

  public ST25TNRegisterProductIdentification(Type2Command type2Command, int block,
      String registerName, String registerContentDescription,
      RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
    super(type2Command, block, registerName, registerContentDescription, registerAccessRights,
        registerDataSize);

    // Create bit fields
    {
      this.createFieldHash(new ArrayList<STRegisterField>() {
        {
          // PRODUCT_CODE takes bits 15:0, PRODUCT_VERSION bits 23:16 and KEY_ID bits 31:24, so the
          // three fields cover the whole word without overlap.
          add(new STRegisterField("PRODUCT_CODE", "Product Code\n", 0x0000FFFF));
          add(new STRegisterField("PRODUCT_VERSION", "Product version\n", 0x00FF0000));
          add(new STRegisterField("KEY_ID", "KeyID\n", 0xFF000000));
        }
      });
    }
  }

  public int getProductCode() throws STException {
    STRegisterField f = this.getRegisterField("PRODUCT_CODE");
    // Returned as an int because the 16-bit code does not fit in a byte.
    return f.getValue();
  }

  public byte getProductVersion() throws STException {
    STRegisterField f = this.getRegisterField("PRODUCT_VERSION");
    // The cast keeps the low 8 bits, so a version or key id above 127 comes back as a negative
    // byte.
    return (byte) f.getValue();
  }

  public byte getKeyId() throws STException {
    STRegisterField f = this.getRegisterField("KEY_ID");
    return (byte) f.getValue();
  }
}
