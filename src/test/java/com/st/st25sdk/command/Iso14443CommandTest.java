package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.stubs.Iso14443aTagReader;
import com.st.st25sdk.stubs.Iso14443bTagsReader;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class Iso14443CommandTest {

    @Test
    public void selectsA7ByteUidTagThenActivatesIso14443_4() throws STException {
        byte[] uid = { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };
        Iso14443aCommand cmd = new Iso14443aCommand(new Iso14443aTagReader(uid, (byte) 0x20));

        assertArrayEquals(new byte[] { 0x44, 0x00 }, cmd.reqA());
        assertArrayEquals(new byte[] { (byte) 0x88, 0x04, 0x11, 0x22, (byte) (0x88 ^ 0x04 ^ 0x11 ^ 0x22) },
                cmd.anticollision1());
        assertArrayEquals(new byte[] { 0x20 }, cmd.iso14443aSelectTag(uid));

        byte[] atsAndPps = cmd.iso14443aSelectTag(uid, (byte) 0x80, (byte) 0x00, new byte[] { 0x11, 0x00 });
        assertEquals(5, atsAndPps[0]); // TL of the ATS
        assertEquals((byte) 0xD0, atsAndPps[5]); // PPS answered

        assertArrayEquals(new byte[] { (byte) 0xC2 }, cmd.deselect());
        // A deselected tag is halted: REQA gets no answer, WUPA wakes it up.
        assertEquals(STExceptionCode.CMD_FAILED, error(cmd::reqA));
        cmd.wupA();
        cmd.hltA();
        assertArrayEquals(new byte[] { 0x20 }, cmd.iso14443aSelectTag(uid));
    }

    @Test
    public void anticollisionFindsBothBTagsAndSelectActivatesOne() throws STException {
        byte[] first = { 0x01, 0x02, 0x03, 0x10 }; // answers in slot 1 (WUPB)
        byte[] second = { 0x0A, 0x0B, 0x0C, 0x07 }; // answers in slot 8 (a slot marker)
        Iso14443bCommand cmd = new Iso14443bCommand(new Iso14443bTagsReader(first, second));

        assertEquals(Arrays.asList("01020310", "0A0B0C07"), cmd.anticollision_iso14443b());
        assertArrayEquals(new byte[] { 0x00 }, cmd.iso14443bSelectTag(second));
        // The active tag does not answer WUPB any more.
        assertEquals(Arrays.asList("01020310"), cmd.anticollision_iso14443b());

        assertArrayEquals(new byte[] { (byte) 0xC2 }, cmd.deselect()); // a B standard frame
        cmd.hltB(first);
        // Both halted: REQB wakes neither, WUPB both.
        assertEquals(STExceptionCode.CMD_FAILED, error(() -> cmd.reqB((byte) 0, (byte) 0x04)));
        assertEquals(2, cmd.anticollision_iso14443b().size());
        byte[] absent = { 9, 9, 9, 9 };
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> cmd.iso14443bSelectTag(absent)));
        // Alone in the field, the second tag leaves the WUPB slot empty and answers a slot marker
        assertArrayEquals(new byte[] { 0x00 }, new Iso14443bCommand(new Iso14443bTagsReader(second)).iso14443bSelectTag(second));
    }

    private static STExceptionCode error(ThrowingRunnable call) {
        return assertThrows(STException.class, call).getError();
    }
}
