/*
 * Models the 16-bit ANDEF configuration register at address 0x04, parameter 0x01, which selects
 * what the augmented NDEF URI carries and where it starts in EEPROM. The constructor names eight
 * bit fields, and each on/off pair of methods reads or writes one single-bit field by name,
 * comparing against 1 or writing 1 and 0. The location methods either set the block and byte
 * fields separately or convert a flat byte address into that pair, counting four bytes per block.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterAndefConfiguration extends STType5Register {

    public static ST25TVCRegisterAndefConfiguration newInstance(Iso15693CustomCommand customCommand) {
        String registerName = "AndefConfig";
        String registerContentDescription = "Augmented NDEF Configuration register.\r\n" +
                "Sets various parameters to be included in the ANDEF data, as well as its physical location in EEPROM";
        int registerAddress = 0x04;
        int registerParamAddress = 0x01;
        ST25TVCRegisterAndefConfiguration.RegisterAccessRights registerAccessRights = ST25TVCRegisterAndefConfiguration.RegisterAccessRights.REGISTER_READ_WRITE;
        ST25TVCRegisterAndefConfiguration.RegisterDataSize registerDataSize = ST25TVCRegisterAndefConfiguration.RegisterDataSize.REGISTER_DATA_ON_16_BITS;

        return new ST25TVCRegisterAndefConfiguration(customCommand, registerAddress, registerParamAddress, registerName,
                registerContentDescription, registerAccessRights, registerDataSize);
    }


    public ST25TVCRegisterAndefConfiguration(Iso15693CustomCommand customCommand, int registerAddress,
                                              int registerParamAddress, String registerName, String registerContentDescription, STRegister.RegisterAccessRights registerAccessRights,
                                              STRegister.RegisterDataSize registerDataSize) {
        super(customCommand, registerAddress, registerParamAddress, registerName, registerContentDescription, registerAccessRights,
                registerDataSize);

        // Bits 0 to 5 are single flags, with bit 3 reserved, and bits 6 and 7 hold a byte position
        // from 0 to 3. The upper byte holds the block address, so the eight masks cover the 16
        // bits exactly once.
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                add(new STRegisterField("ANDEF_UID_EN", "1: UID is added to the ANDEF URI", 0x0001));
                add(new STRegisterField("ANDEF_CUS_EN", "1: Custom data is added to the ANDEF URI", 0x0002));
                add(new STRegisterField("ANDEF_UTC_EN", "1: Unique Tap Code is added to the ANDEF URI", 0x0004));
                add(new STRegisterField("RFU", "RFU", 0x0008));
                add(new STRegisterField("ANDEF_TD_EN", "1: Tamper Detected message is added to the ANDEF URI", 0x0010));
                add(new STRegisterField("ANDEF_SEP_EN", "1: ANDEF separator is enabled", 0x0020));
                add(new STRegisterField("ANDEF_BYTE", "ANDEF Byte position within ANDEF_BLOCK\n", 0x00C0));
                add(new STRegisterField("ANDEF_BLOCK", "ANDEF Block address where the ANDEF starts\n", 0xFF00));
            }
        });
    }

    /**
     * Each getter in the pairs below returns true only for a field value of exactly 1, and each
     * setter writes 1 for true and 0 for false.
     */
    public boolean isUidEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_UID_EN").getValue();
        return (fieldVal == 1);
    }

    public void enableUid(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_UID_EN").setValue(fieldVal);
    }

    public boolean isCustomMsgEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_CUS_EN").getValue();
        return (fieldVal == 1);
    }

    public void enableCustomMsg(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_CUS_EN").setValue(fieldVal);
    }

    public boolean isUniqueTapCodeEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_UTC_EN").getValue();
        return (fieldVal == 1);
    }

    public void enableUniqueTapCode(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_UTC_EN").setValue(fieldVal);
    }

    public boolean isTamperDetectMsgEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_TD_EN").getValue();
        return (fieldVal == 1);
    }

    public void enableTamperDetection(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_TD_EN").setValue(fieldVal);
    }

    public boolean isSeparatorEnabled() throws STException {
        int fieldVal = getRegisterField("ANDEF_SEP_EN").getValue();
        return (fieldVal == 1);
    }

    public void enableSeparator(boolean enable) throws STException {
        int fieldVal;
        if (enable) {
            fieldVal = 1;
        } else {
            fieldVal = 0;
        }
        getRegisterField("ANDEF_SEP_EN").setValue(fieldVal);
    }

    /**
     * The byte is sign-extended when widened to int, so block 200 passed as (byte)200 reaches the
     * field as -56.
     */
    public void setBlockAddress(byte blockAddr) throws STException {
        getRegisterField("ANDEF_BLOCK").setValue((int)blockAddr);
    }

    /**
     * The value is narrowed to a byte, so blocks 128 to 255 come back negative, and callers need
     * to mask with 0xFF to get the unsigned number, as getStartAddressInBytes does.
     */
    public byte getBlockAddress() throws STException {
        return (byte)getRegisterField("ANDEF_BLOCK").getValue();
    }

    /**
     * Only offsets 0 to 3 fit the two-bit ANDEF_BYTE field.
     */
    public void setByteOffset(byte byteOffset) throws STException {
        getRegisterField("ANDEF_BYTE").setValue((int)byteOffset);
    }

    public byte getByteOffset() throws STException {
        return (byte)getRegisterField("ANDEF_BYTE").getValue();
    }

    /**
     * Splits a flat byte address into a block and a byte offset at four bytes per block, so
     * address 10 gives block 2 and offset 2. The block part is cast to byte, so only addresses 0
     * to 1023 map onto the 8-bit block number without wrapping, and 1024 gives block 0.
     */
    public void setStartAddressInBytes(int addressBytes) throws STException {
        byte blockAddr = (byte) (addressBytes / 4);
        getRegisterField("ANDEF_BLOCK").setValue((int)blockAddr);

        byte byteOffset = (byte) (addressBytes % 4);
        getRegisterField("ANDEF_BYTE").setValue((int)byteOffset);
    }

    /**
     * Reverses setStartAddressInBytes. Block 200 is read back as byte -56, the 0xFF mask restores
     * 200, and with offset 2 the result is 200 * 4 + 2 = 802.
     */
    public int getStartAddressInBytes() throws STException {
        byte blockAddr = (byte)getRegisterField("ANDEF_BLOCK").getValue();
        byte byteOffset =  (byte)getRegisterField("ANDEF_BYTE").getValue();
        return (blockAddr & 0xFF) * 4 + byteOffset;
    }
}
