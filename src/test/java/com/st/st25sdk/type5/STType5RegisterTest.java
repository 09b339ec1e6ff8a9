/*
 * Checks ST25TV and ST25TVC register classes that talk through an Iso15693CustomCommand to a
 * Type5TagReader. Each test first adds the registers it needs to the reader, giving an address, a
 * byte size, access rights and a starting value. newInstance binds a register class to its
 * address, getters decode fields from the value that is read, and setters write the tag register,
 * which the test reads back through Register.mValue. JUnit builds a new instance for each test, so
 * the registers of one test never leak into another. The last test shows how the tag's error
 * answers surface in STException.
 */
package com.st.st25sdk.type5;

import com.st.st25sdk.STException;
import com.st.st25sdk.TagHelper;
import com.st.st25sdk.UntraceableModeInterface.UntraceableModeDefaultSettings;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.stubs.Type5TagReader;
import com.st.st25sdk.type5.st25dv.ST25TVHighDensityRegisterKill;
import com.st.st25sdk.type5.st25dv.ST25TVHighDensityRegisterKill.ST25TVRegisterKillControl;
import com.st.st25sdk.type5.st25tv.ST25TVRegisterKeyId;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterAndefConfiguration;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterArea1EndBlock;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterArea1Protection;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterLockConfiguration;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterPrivacyConfiguration;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterTamperDetectStatus;
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterUniqueTapCodeValue;

import org.junit.Test;

import static com.st.st25sdk.STRegister.RegisterAccessRights.REGISTER_READ_ONLY;
import static com.st.st25sdk.STRegister.RegisterAccessRights.REGISTER_READ_WRITE;
import static com.st.st25sdk.STRegister.RegisterAccessRights.REGISTER_READ_WRITE_OTP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class STType5RegisterTest {

    private static final byte[] UID = { (byte) 0xE0, 0x02, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05 };

    private final Type5TagReader mTvcTag = new Type5TagReader(UID, 8, true);
    private final Iso15693CustomCommand mTvcCommand = new Iso15693CustomCommand(mTvcTag, UID);

    @Test
    public void st25tvcRegistersReadTheirFields() throws Exception {
        // The three-byte value splits into the loop status 0x81 in the top byte and the event
        // status 0xF00D in the two lower bytes.
        mTvcTag.addRegister(0x0306, 3, REGISTER_READ_ONLY, 0x81F00D);
        // All three bytes form the unique tap code, so 0x123456 is returned whole.
        mTvcTag.addRegister(0x0201, 3, REGISTER_READ_ONLY, 0x123456);
        mTvcTag.addRegister(0x0000, 1, REGISTER_READ_WRITE, 0xFE);
        // The lock configuration is a two-byte OTP register whose 0x0100 decodes below as AFI
        // protection locked and area 1 configuration unlocked.
        mTvcTag.addRegister(0xFF00, 2, REGISTER_READ_WRITE_OTP, 0x0100);

        ST25TVCRegisterTamperDetectStatus status = ST25TVCRegisterTamperDetectStatus.newInstance(mTvcCommand);
        assertEquals(0xF00D, status.getTamperDetectEventStatus());
        assertEquals((byte) 0x81, status.getTamperDetectLoopStatus());
        assertEquals(0x123456, ST25TVCRegisterUniqueTapCodeValue.newInstance(mTvcCommand).getUniqueTapCodeValue());
        assertEquals(TagHelper.ReadWriteProtection.READ_AND_WRITE_PROTECTED_BY_PWD,
                ST25TVCRegisterArea1Protection.newInstance(mTvcCommand).getArea1ReadWriteProtection());
        ST25TVCRegisterLockConfiguration lock = ST25TVCRegisterLockConfiguration.newInstance(mTvcCommand);
        assertTrue(lock.isAfiProtectionConfLocked());
        assertFalse(lock.isArea1ConfLocked());
    }

    @Test
    public void st25tvcSettersWriteTheTagRegister() throws Exception {
        Type5TagReader.Register privacy = mTvcTag.addRegister(0x0500, 1, REGISTER_READ_WRITE, 0xF4);
        Type5TagReader.Register endA1 = mTvcTag.addRegister(0x0001, 1, REGISTER_READ_WRITE, 0x10);
        Type5TagReader.Register lockCfg = mTvcTag.addRegister(0xFF00, 2, REGISTER_READ_WRITE_OTP, 0x0100);

        ST25TVCRegisterPrivacyConfiguration.newInstance(mTvcCommand)
                .setUntraceableModeDefaultSetting(UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN);
        // 0xF4 becomes 0xF7, so only the two lowest bits change (00 to 11) and the upper six bits
        // of the register are kept.
        assertEquals(0xF7, privacy.mValue);
        ST25TVCRegisterArea1EndBlock.newInstance(mTvcCommand).setEndArea1((byte) 0x3F);
        assertEquals(0x3F, endA1.mValue);

        ST25TVCRegisterLockConfiguration lock = ST25TVCRegisterLockConfiguration.newInstance(mTvcCommand);
        lock.lockArea1Conf();
        lock.lockPrivConf();
        // The two lock calls add 0x20 and 0x01 to the 0x0100 already there, so each lock keeps the
        // bits set before it.
        assertEquals(0x0121, lockCfg.mValue);
        // A new instance rereads the register, so the locked bit comes from the tag.
        assertTrue(ST25TVCRegisterLockConfiguration.newInstance(mTvcCommand).isPrivConfLocked());

        mTvcTag.addRegister(0x0401, 2, REGISTER_READ_WRITE, 0x0000);
        ST25TVCRegisterAndefConfiguration.newInstance(mTvcCommand).setStartAddressInBytes(625); // block 0x9C, byte 1
        // A new instance converts the stored value back to the same byte address, so the setter
        // and the getter agree.
        assertEquals(625, ST25TVCRegisterAndefConfiguration.newInstance(mTvcCommand).getStartAddressInBytes());
    }

    @Test
    public void registersByAddressOnly() throws Exception {
        // This reader is built with false instead of true and gets only the two registers used
        // below.
        Type5TagReader tag = new Type5TagReader(UID, 8, false);
        Iso15693CustomCommand command = new Iso15693CustomCommand(tag, UID);
        tag.addRegister(0x0C, 1, REGISTER_READ_ONLY, 0x5A);
        Type5TagReader.Register kill = tag.addRegister(0x03, 1, REGISTER_READ_WRITE, 0x00);

        // The key ID class takes its address as an argument, and here it reads the read-only 0x5A
        // at 0x0C.
        assertEquals(0x5A, ST25TVRegisterKeyId.newInstance(command, 0x0C).getKeyId());
        ST25TVHighDensityRegisterKill.newInstance(command).setKill(ST25TVRegisterKillControl.KILL_MUTE, true);
        // The kill class is created without an address, yet it writes register 0x03; enabling
        // KILL_MUTE gives 0x02.
        assertEquals(0x02, kill.mValue);
        ST25TVHighDensityRegisterKill fresh = ST25TVHighDensityRegisterKill.newInstance(command);
        assertTrue(fresh.isKillFieldEnabled(ST25TVRegisterKillControl.KILL_MUTE));
        // A new instance reads 0x02 back and reports KILL_MUTE as on and KILL_ERROR as off.
        assertFalse(fresh.isKillFieldEnabled(ST25TVRegisterKillControl.KILL_ERROR));
    }

    @Test
    public void tagErrorAnswersAreRaised() throws Exception {
        mTvcTag.addRegister(0x0306, 3, REGISTER_READ_ONLY, 0x000001);
        ST25TVCRegisterTamperDetectStatus status = ST25TVCRegisterTamperDetectStatus.newInstance(mTvcCommand);
        try {
            status.setRegisterValue(0x000002);
            fail();
        } catch (STException e) {
            // Writing the read-only register is refused, and getErrorData holds the two bytes of
            // the tag's error answer.
            assertArrayEquals(new byte[] { 0x01, 0x12 }, e.getErrorData());
        }
        // The refused write left the stored value at 1.
        assertEquals(1, status.getTamperDetectEventStatus());

        try {
            // This test adds no register at 0x0201, so reading the unique tap code gets an error
            // answer from the tag.
            ST25TVCRegisterUniqueTapCodeValue.newInstance(mTvcCommand).getUniqueTapCodeValue();
            fail();
        } catch (STException e) {
            assertEquals(STException.STExceptionCode.CMD_FAILED, e.getError());
            // The tag's error answer becomes CMD_FAILED, with its two answer bytes kept as the
            // error data.
            assertArrayEquals(new byte[] { 0x01, 0x10 }, e.getErrorData());
        }
    }
}
