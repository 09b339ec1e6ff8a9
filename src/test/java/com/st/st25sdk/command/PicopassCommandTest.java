/*
 * Drives a Picopass command object against a stubbed tag. Selecting returns the 8-byte CSN. The
 * tests also cover block updates, single and multi-block reads, the readCheck/check exchange that
 * yields a 4-byte MAC, halt and wake-up, and the refusal of null arguments.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.stubs.PicopassTagReader;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class PicopassCommandTest {

    private static final byte[] CSN = { 0x51, (byte) 0xA3, 0x0C, 0x00, (byte) 0xF7, -1, 0x12, (byte) 0xE0 };
    private static final byte[] DATA = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * JUnit 4 builds a new test-class instance for each test method, so each test gets a fresh
     * stub tag.
     */
    private final PicopassCommand mCmd = new PicopassCommand(new PicopassTagReader(CSN, 32));

    @Test
    public void selectsTagThenUpdatesReadsAndChecks() throws STException {
        assertArrayEquals(CSN, mCmd.selectPicopassTag());
        // Update answers with the block as written, here DATA.
        assertArrayEquals(DATA, mCmd.update((byte) 6, DATA));
        assertArrayEquals(DATA, mCmd.read((byte) 6));
        // Starting at block 5, read4 returns consecutive 8-byte blocks, so bytes 8..15 are block
        // 6.
        assertArrayEquals(DATA, Arrays.copyOfRange(mCmd.read4((byte) 5), 8, 16));

        // Blocks 3 and 4 get different contents before the two readCheck/check rounds compare
        // their MACs.
        mCmd.update((byte) 3, new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x00 }, new byte[4]);
        mCmd.update((byte) 4, DATA, new byte[4]);
        byte[] challenge = { 9, 8, 7, 6 };
        byte[] readerMac = { 1, 1, 1, 1 };
        mCmd.readCheck((byte) 2, false);
        byte[] debitMac = mCmd.check(challenge, readerMac);
        mCmd.readCheck((byte) 2, true);
        assertEquals(4, debitMac.length);
        // With the same challenge and reader MAC but the readCheck flag set, the tag returns a
        // different 4-byte MAC.
        assertFalse(Arrays.equals(debitMac, mCmd.check(challenge, readerMac)));

        // Mode 10: the opcodes carry M1 set and M0 clear, as the tag expects in that mode
        assertArrayEquals(CSN, new PicopassCommand(new PicopassTagReader(CSN, 32), (byte) 0x10).selectPicopassTag());
    }

    @Test
    public void haltToleratesSilenceWhileReadFails() throws STException {
        mCmd.selectPicopassTag();
        mCmd.halt();
        // Halt succeeds even though the halted tag stays silent, while a read then fails with no
        // response.
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> mCmd.read((byte) 1)));
        // The halted tag is silent to ACTALL; ACT wakes it up.
        assertArrayEquals(CSN, mCmd.selectPicopassTag());
    }

    @Test
    public void refusedParametersAreBadParameter() {
        // Each null argument is refused with BAD_PARAMETER before any exchange with the tag.
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.select(null)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.update((byte) 6, null)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.update((byte) 6, DATA, null)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> mCmd.check(null, DATA)));
    }

    private static STExceptionCode error(ThrowingRunnable call) {
        return assertThrows(STException.class, call).getError();
    }
}
