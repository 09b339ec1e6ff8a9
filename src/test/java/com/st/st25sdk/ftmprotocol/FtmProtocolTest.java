/*
 * Runs the FTM protocol of an ST25DV tag against a stubbed microcontroller that shares the tag's
 * mailbox. The cases are a send whose answer is the reversed data, a send with no answer, a
 * transfer the microcontroller starts, segments resent after a CRC mismatch, and failure with the
 * mailbox off. Each test enables the mailbox before creating the protocol and cuts its waiting
 * times to 1 ms. Each test also stops the protocol's thread afterwards.
 */
package com.st.st25sdk.ftmprotocol;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.stubs.FtmMcuTagReader;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class FtmProtocolTest {

    private static final byte[] UID = { (byte) 0xE0, 0x02, 0x26, 0x11, 0x22, 0x33, 0x44, 0x55 };
    private static final int TIMEOUT_IN_MS = 3000;

    private final FtmMcuTagReader mMcu = new FtmMcuTagReader(UID, 64);
    private ST25DVTag mTag;
    private FtmProtocol mFtm;

    @Before
    public void setUp() throws STException {
        mTag = new ST25DVTag(mMcu, UID);
        mTag.enableMailbox();
        mFtm = new FtmProtocol(mTag);
        mFtm.setMinTimeInMsBetweenSendCmds(1);
        mFtm.setMinTimeInMsBetweenReceiveCmds(1);
        mFtm.setMinTimeInMsWhenWaitingAck(1);
    }

    @After
    public void tearDown() {
        // The protocol runs its own thread, which is stopped here so it does not outlive the test.
        mFtm.stopFtmThread();
    }

    /**
     * Each byte is i * 7 + seed cast to byte, so the content is repeatable and different seeds
     * give different data.
     */
    private static byte[] data(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + seed);
        }
        return data;
    }

    @Test
    public void sendFtmDataAndWaitForCompletion() throws Exception {
        // Segments of 2 packets of 252 bytes: 493 bytes, then 207
        mFtm.setSegmentLength(2);
        byte[] data = data(700, 1);
        // With answers enabled, the stub replies with the data in reverse order, and the call
        // returns that reply.
        assertArrayEquals(Helper.reverseByteArray(data), mFtm.sendFtmDataAndWaitForCompletion(data, true, true, null, TIMEOUT_IN_MS));

        mMcu.mAnswers = false;
        data = data(600, 2);
        // With mAnswers cleared no response comes back, so the call returns null while the stub
        // still received all 600 bytes.
        assertNull(mFtm.sendFtmDataAndWaitForCompletion(data, false, false, null, TIMEOUT_IN_MS));
        assertArrayEquals(data, mMcu.mReceived);
    }

    @Test
    public void receiveDataOfATransferTheMcuStarts() throws Exception {
        mMcu.mAnswers = false;
        mFtm.setFastCommandUsage(true);
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        // The completion listener is the one of the last sendFtmData: the command that asks for the data
        mFtm.sendFtmData(new byte[] { 0x51 }, true, false, null, (status, response) -> done.add(response != null ? response : status), TIMEOUT_IN_MS);
        // The stub does not answer, so the listener is handed the status TRANSFER_OK instead of a
        // response.
        assertEquals(FtmProtocol.TransferStatus.TRANSFER_OK, done.poll(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS));
        assertArrayEquals(new byte[] { 0x51 }, mMcu.mReceived);

        byte[] data = data(600, 3);
        // The stub starts a transfer on its side, receiveData reads it, and the listener
        // registered above receives the 600 bytes.
        mMcu.startTransfer(data, false);
        mFtm.receiveData(null);
        assertArrayEquals(data, (byte[]) done.poll(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSegmentWithAWrongCrcIsRefusedAndSentAgain() throws Exception {
        mFtm.setSegmentLength(2);
        // Lambdas cannot assign captured locals, so the counter and the once-only flags live in an
        // AtomicInteger and an array.
        AtomicInteger segmentStarts = new AtomicInteger();
        boolean[] corrupted = new boolean[2];
        mFtm.setFtmProtocolHook((testPoint, arg) -> {
            switch (testPoint) {
                case PACKET_PREPARED:
                    // The start of the second (odd) segment sent: its last data byte changed once
                    if ((arg[0] & 0x12) == 0x12 && !corrupted[0]) {
                        corrupted[0] = true;
                        // Flipping one byte of the prepared packet makes the receiving side refuse
                        // that segment, which is then sent again.
                        arg[arg.length - 1] ^= 0x01;
                    }
                    break;
                case CHECKING_SEGMENT_CRC:
                    // The first segment of the response: the CRC computed on reception changed once
                    if (!corrupted[1]) {
                        corrupted[1] = true;
                        // Changing the computed CRC makes this side refuse the first segment of
                        // the response, so it is read again.
                        arg[0] ^= 0x01;
                    }
                    break;
                case BEFORE_SENDING_SEGMENT_START:
                case AFTER_READING_SEGMENT_START:
                    // Segment starts are counted on both the sending and the reading side, so a
                    // resent segment is counted twice.
                    segmentStarts.incrementAndGet();
                    break;
                default:
                    break;
            }
        });
        byte[] data = data(700, 4);
        assertArrayEquals(Helper.reverseByteArray(data), mFtm.sendFtmDataAndWaitForCompletion(data, true, true, null, TIMEOUT_IN_MS));
        // 2 segments sent and 2 received (the response: segments of 400 bytes), each time one of them twice
        assertEquals(6, segmentStarts.get());
    }

    @Test
    public void sendFtmDataFailsWhenTheMailboxIsDisabled() throws Exception {
        mTag.disableMailbox();
        try {
            mFtm.sendFtmData(data(10, 5), true, false, null, null, TIMEOUT_IN_MS);
            fail();
        } catch (STException e) {
            // With the mailbox disabled the send fails with CMD_FAILED.
            assertEquals(STException.STExceptionCode.CMD_FAILED, e.getError());
        }
    }
}
