/*
 * Moves a byte array through the ST25DV mailbox as packets, one mailbox message each, optionally
 * grouped into CRC-checked segments that the other side answers with SEGMENT_OK or SEGMENT_ERROR,
 * and can then receive a reply the same way. The public transfer calls validate, store parameters,
 * set mState and release ftmSemaphore. One background thread, started by the constructor, then
 * runs one step per loop pass, chosen by mState. Each step sets the next state itself: sends cycle
 * through PREPARE_PACKET and WAIT_FOR_ACK, receptions through RECEIVE_PACKET and SEND_ACK. Results
 * and progress reach the caller through listeners called on that thread.
 */
package com.st.st25sdk.ftmprotocol;

import com.st.st25sdk.Crc;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STLog;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.st25dv.ST25DVTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventListener;
import java.util.concurrent.Semaphore;

/**
 *
 * STM FTM protocol Implementation
 *
 *
 */
public class FtmProtocol {

    /**
     * Used when setSegmentLength is never called. With a 244-byte packet limit, 20 packets carry
     * up to 4851 segment bytes (see getMaxTransmissionSegmentDataLength).
     */
    public static final int DEFAULT_NUMBER_OF_PACKETS_PER_SEGMENT = 20;

    final static String TAG = FtmProtocol.class.getSimpleName();

    // Used for internal test purposes only
    public enum TestPoint {
        /**
         * Points at which notifyTestPoint calls the installed FtmProtocolHook; PACKET_PREPARED
         * passes the packet bytes before any CRC is appended. A hook may throw STException, which
         * the surrounding method then handles as if the tag command at that point had failed.
         */
        PACKET_PREPARED, // After preparing the packet (Control byte + ...)
        BEFORE_READING_ACK, // Before reading the MB_CTRL_Dyn
        AFTER_READING_ACK, // After reading the acknowledge

        BEFORE_SENDING_SEGMENT_START,
        BEFORE_SENDING_SEGMENT_MIDDLE,
        BEFORE_SENDING_SEGMENT_END,
        BEFORE_SENDING_PACKET,
        BEFORE_RESENDING_PACKET,
        AFTER_SENDING_SEGMENT_START,
        AFTER_SENDING_SEGMENT_MIDDLE,
        AFTER_SENDING_SEGMENT_END,

        BEFORE_READING_PACKET,
        CHECKING_IF_MB_AVAILABLE_FOR_READING,
        /**
         * The hook receives the CRC computed over the received segment data as its argument here.
         */
        CHECKING_SEGMENT_CRC,
        BEFORE_SENDING_ACK,
        AFTER_SENDING_ACK,
        AFTER_READING_SEGMENT_START,
        AFTER_READING_SEGMENT_MIDDLE,
        AFTER_READING_SEGMENT_END,
    }

    // "Addressed mode is used by default
    private boolean mUseAddressedMode = true;

    // Default request flags (addressed mode)
    private byte mFlag = Iso15693CustomCommand.DEFAULT_FLAGS;

    // Test hook
    private FtmProtocolHook mFtmProtocolHook;

    // Acknowledge values
    private static final byte SEGMENT_OK = (byte) 0x80;
    /**
     * One-byte acknowledge values. sendAcknowledge writes them during reception, and
     * processAcknowledgeResponse reads them as the first data byte during transmission; any other
     * value ends a transmission with a fatal error.
     */
    private static final byte SEGMENT_ERROR = (byte) 0x81;

    /**
     * State machine
     * Automatically handled by calling sendFtmData() and receiveData()
     *
     */
    protected enum State {
        /**
         * IDLE is the only state in which the thread blocks on ftmSemaphore, and the only one in
         * which sendFtmData and receiveData accept a new transfer.
         */
        IDLE,
        PREPARE_PACKET,
        /**
         * Set just before every mailbox write, so a failed write that leaves the state unchanged
         * makes the next loop pass rewrite mLastPacket through resendPacket.
         */
        SEND_PACKET,

        WAIT_FOR_ACK,
        RECEIVE_PACKET,

        SEND_ACK
    };

    /**
     * Volatile because public methods read it on the caller's thread while the FTM thread writes
     * it.
     */
    private volatile State mState = State.IDLE;

    /**
     * Starts with no permits. The FTM thread waits on it while IDLE, and each sendFtmData,
     * receiveData or stopFtmThread adds one permit to wake it. A permit added while the thread is
     * busy is consumed at the next IDLE pass, which then loops once more before blocking.
     */
    Semaphore ftmSemaphore = new Semaphore(0);

    /**
     * Loop condition of the FTM thread; cleared by stopFtmThread.
     */
    private volatile boolean mFtmTheadRunning;

    // Parameters
    // ----------
    private int mNbrOfPacketsPerSegment = DEFAULT_NUMBER_OF_PACKETS_PER_SEGMENT;

    /**
     * Mailbox capacity in bytes; it caps mMaxTransmissionSize whatever the reader can transmit.
     */
    private static final int MAILBOX_SIZE = 0x100;

    private int mMaxTransceiveSize;
    /**
     * Largest packet written to the mailbox, control byte and CRC included. A packet without a
     * length field must be exactly this long, as checked in sendPacket.
     */
    private int mMaxTransmissionSize;

    /**
     * Command overhead subtracted from the reader's transmit limit; it is larger in addressed
     * mode. For a 256-byte reader limit these give packets of 244 and 252 bytes.
     */
    private static final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD = 0xC;
    private static final int WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD = 0x4;

    /**
     * Field sizes of the packet layout: the control byte, an optional one-byte packet length, a
     * four-byte total length only in FIRST_PACKET packets, and a four-byte segment CRC appended to
     * segment-end packets.
     */
    private static final int CONTROL_BYTE_FIELD_LENGTH = 1;
    private static final int PACKET_LENGTH_FIELD_LENGTH = 1;
    private static final int TOTAL_LENGTH_FIELD_LENGTH = 4;
    private static final int CRC_FIELD_LENGTH = 4;

    // Protocol Definition
    // ----------
    // Byte 1: Control Byte

    // Bits 0: Error Control
    private boolean mIsErrorControlNeeded;

    // Bits 1 : Odd or Even Segment Number
    // 1 means Odd segment
    // 0 means Even Segment
    // Should be toggled for each segment

    // Bit 6: Packet Length Field Present
    private static final byte PACKET_LENGTH_FIELD_PRESENT = 0x40;

    /**
     * Control byte bits 4 and 5 mark the first and last packet of an error-controlled segment. One
     * packet carries both when the segment fits in it.
     */
    private static final byte SEGMENT_START = 0x10;
    private static final byte SEGMENT_END = 0x20;

    /**
     * The packet position occupies bits 2-3, so preparePacket shifts it left by 2 and readers take
     * (controlByte & 0xC) >> 2; for example FIRST_PACKET becomes 0x04.
     */
    private static final byte PACKET_POSITION_OFFSET = 0x2; // Occupy 2 bits starting at position 2

    /**
     * Position values. FIRST_PACKET alone carries the total length. In error-control mode, a
     * segment-end packet is END_PACKET only when no data remains after the current segment;
     * otherwise it is MIDDLE_PACKET with the segment-end flag set.
     */
    private static final byte SINGLE_PACKET = 0;
    private static final byte FIRST_PACKET = 1;
    private static final byte MIDDLE_PACKET = 2;
    private static final byte END_PACKET = 3;

    /**
     * Bit 1, set when mCurrentSegmentNumber is odd. Consecutive segments therefore alternate, and
     * the receiver can tell a repeated segment from the next one.
     */
    private static final byte PARITY = 0x2;

    /**
     * Bit 0, set on every packet of an error-controlled transfer. It is also compared with
     * mCurrentSegmentNumber % 2, where it serves only as the value 1.
     */
    private static final byte PACKET_BELONGING_TO_A_SEGMENT = 0x1;
    /**
     * When true, finishing a transmission switches straight into receiveData instead of reporting
     * TRANSFER_OK. The same completion listener is then called once the response arrives.
     */
    private boolean mIsResponseExpected;

    // Segment Oriented Error Control Parameters
    // -----------------------------------------
    private int mNbrOfRetriesInCaseOfError = 50;

    // When true, use fast commands to read / write Mailbox data.
    private boolean mUseFastCommands = false;

    // Time out
    // --------
    private int mTimeOutInMs = 5000;

    /**
     * 0 means no error is pending. The first failing poll stores the current time here through
     * getTimeSinceFirstError, and later failures measure the elapsed time against mTimeOutInMs.
     */
    private long mTimeOfFirstError = 0;
    /**
     * Consecutive segment CRC failures during reception; reset when a segment passes its check.
     */
    private int mSegmentReceptionCrcError;

    /**
     * Segment restarts since the last SEGMENT_OK; reaching mNbrOfRetriesInCaseOfError fails the
     * transmission.
     */
    private int mNumberOfTransmissionRetries;
    /**
     * Tested by waitForAcknowledge before its early restart after one second; cleared by
     * resetTimeOfFirstError.
     */
    private boolean mRestartedFromFirstSegmentPacket = false;

    // Transfer Progression notification
    public interface TransferProgressionListener extends EventListener {
        /**
         * Called from the FTM thread. totalBytes counts bytes written so far, and
         * acknowledgedBytes counts those in segments the receiver accepted; without error control
         * the two are equal.
         */
        public void transmissionProgress(int totalBytes, int acknowledgedBytes, int numberOfBytesToSend);
        /**
         * totalBytes includes data of the segment still being received, acknowledgedBytes only
         * data already appended to the result, and totalLength is the length announced by the
         * sender.
         */
        public void receptionProgress(int totalBytes, int acknowledgedBytes, int totalLength);
    }
    // This callbacks can be called from any thread and must implement thread synchronization
    // if needed

    public enum TransferStatus {
        /**
         * TRANSFER_CANCELLED comes only from cancelCurrentTransfer; every error or timeout path
         * goes through handleFatalError and gives TRANSFER_FAILED.
         */
        TRANSFER_OK,
        TRANSFER_FAILED,
        TRANSFER_CANCELLED
    }

    // Transfer Completion notification
    public interface TransferCompletionListener extends EventListener {
        /**
         * Called on the FTM thread when the transfer ends. response holds the received bytes only
         * for TRANSFER_OK after a reception; it is null for failures, cancellation and
         * transmissions with no response expected.
         */
        public void transferDone(TransferStatus transferStatus, byte response[]);
    }

    private TransferProgressionListener mTransferProgressionListener;
    private TransferCompletionListener mTransferCompletionListener;

    /**
     * With the default 0, a paused FTM thread does not sleep and keeps re-checking the pause flag.
     */
    private long mSleepTimeInMsWhenPaused = 0; // ms

    /**
     * Time of the latest mailbox or register command; the sleep helpers space the next command
     * from it.
     */
    private long mTimeOfLastNfcCommand;
    /**
     * Minimum spacing in ms before the next command: after a packet write, after a mailbox poll,
     * and while polling for an acknowledge.
     */
    private long mMinTimeInMsBetweenSendCmds = 100;
    private long mMinTimeInMsBetweenReceiveCmds = 100;
    private long mMinTimeInMsWhenWaitingAck = 10;
    /**
     * Written on the caller's thread and consumed by the FTM thread at the top of its loop.
     */
    private volatile boolean mCancelCurrentTransfer = false;
    private volatile boolean mPauseCurrentTransfer = false;

    /**
     * Length of the caller's whole data array. It is used for the total length field and for
     * progress counts.
     */
    private int mNumberOfBytesToSend;

    // TX
    // --
    private int mSegmentDataLength;
    /**
     * CRC of the current segment's data. It is computed once when the segment is cut, and
     * sendPacket appends it to that segment's end packet, including on resends.
     */
    private byte[] mSegmentCrc;
    /**
     * Packets written or read in this transfer, resends included; rolled back to
     * mStartSegmentPacketNumber when a segment restarts. The value 0 selects the first-packet
     * layout, and multiples of mNbrOfPacketsPerSegment mark segment starts.
     */
    private int mCurrentPacketNumber;
    /**
     * Segments accepted so far; its parity sets the PARITY bit when sending and checks it when
     * receiving.
     */
    private int mCurrentSegmentNumber;

    /**
     * Caller data not yet cut into packets or segments.
     */
    private ByteArrayInputStream mTransmissionByteArrayInputStream;
    /**
     * Unsent bytes of the current segment; null or empty makes sendNextPacket cut a new one. Its
     * mark stays at 0, so reset() rewinds to the segment start.
     */
    private ByteArrayInputStream mTransmissionSegmentInputStream;
    /**
     * Value of mCurrentPacketNumber when the current segment was cut; restarts return to it.
     */
    private int mStartSegmentPacketNumber; // Used to be able to restart a segment packet transmission from the first segment packet in case
    // of error
    private byte[] mLastPacket;
    /**
     * Set by the completion listener of sendFtmDataAndWaitForCompletion and read under that
     * listener's lock.
     */
    private boolean mTransferDone;
    /**
     * Result passed by that listener to the waiting caller.
     */
    private byte[] mFtmReceivedData;
    private TransferStatus mFtmTransferStatus;

    // RX
    // --
    private static final int WAIT_FOR_EVER = 0;
    /**
     * Expected byte count of the received data, CRCs excluded. It comes from the total length
     * field of a FIRST_PACKET or from the data length of a SINGLE_PACKET.
     */
    private int mReceptionTotalLength;
    /**
     * Acknowledge byte chosen by sendSegmentStatus and written later by sendAcknowledge.
     */
    private byte mSegmentStatus;
    /**
     * Becomes true at the first segment-start packet. From then on, data goes to the segment
     * buffer and reaches the result only after its CRC check.
     */
    private boolean mReceptionWithAck;

    public enum ReceptionStatus {
        /**
         * The receiver's view of where the sender is, updated by checkConsistency before each
         * packet's data is used. WAITING_FOR_RETRANSMISSION drops packets until a segment start
         * arrives.
         */
        WAITING_FOR_FIRST_PACKET,
        WAITING_FOR_RETRANSMISSION,
        WAITING_FOR_FIRST_SEGMENT_PACKET,
        WAITING_FOR_NEXT_SEGMENT_PACKET,
        WAITING_FOR_PACKETS_WITHOUT_ACK,
    }

    private ReceptionStatus mReceptionStatus;
    /**
     * Accepted received data, i.e. the final response. The next buffer holds the current segment,
     * CRC included, until checkSegmentCrc runs.
     */
    private ByteArrayOutputStream mReceptionOutputStream = new ByteArrayOutputStream();
    private ByteArrayOutputStream mReceptionSegmentOutputStream = new ByteArrayOutputStream();

    /**
     * Constructor
     *
     * @param st25DVTag
     */
    public FtmProtocol(ST25DVTag st25DVTag) {
        // Must be set before setMaxTransmissionSize, which returns without computing anything when
        // there is no tag.
        mST25DVTag = st25DVTag;

        // Computed here with the default addressed mode; sendFtmData recomputes it after reading
        // its flags.
        setMaxTransmissionSize();
        // Starts the FTM thread, which blocks in IDLE until a transfer is requested.
        createThread();
    }

    /**
     * Packet size limits are not recomputed here; they follow the new tag's reader at the next
     * sendFtmData.
     */
    public void setTag(ST25DVTag st25DVTag) {
        STLog.i("setTag:" + st25DVTag);
        mST25DVTag = st25DVTag;
    }

    /**
     * Stop the FTM thread
     */
    public void stopFtmThread() {
        STLog.i("stopFtmThread");
        // IDLE routes the loop to the semaphore, and the release wakes a thread blocked there so
        // it sees the cleared flag and exits. The completion listener of an ongoing transfer is
        // not called.
        mFtmTheadRunning = false;
        setState(State.IDLE);
        ftmSemaphore.release();
    }

    /**
     * Cancel the current ongoing transfer.
     * Will stop whatever the transfer is active (transmission or reception)
     * Note that even without calling this function, the ongoing communication will be stopped in case of timeout
     */
    public void cancelCurrentTransfer() {
        // Only sets a flag. The FTM thread checks it before its next step, reports
        // TRANSFER_CANCELLED and returns to IDLE; nothing happens when the state is IDLE.
        if (mState != State.IDLE) {
            STLog.w("cancelCurrentTransfer");
            mCancelCurrentTransfer = true;
        }
    }

    /**
     * Pause the current ongoing transfer.
     * The pause is applied by the FTM thread, so a packet operation already in progress is completed first.
     */
    public void pauseCurrentTransfer() {
        // While the flag is set, the thread skips the state switch. The transfer keeps its current
        // state and sends no tag commands until resumeCurrentTransfer.
        if (mState != State.IDLE) {
            STLog.w("pauseCurrentTransfer");
            mPauseCurrentTransfer = true;
        }
    }

    /**
     * Resume the current ongoing transfer.
     * see pauseCurrentTransfer() function.
     */
    public void resumeCurrentTransfer() {
        if (mState != State.IDLE) {
            STLog.w("resumeCurrentTransfer");
            mPauseCurrentTransfer = false;
        }
    }

    /**
     * Update the number or retries used when error are detected
     * Default is 50
     *
     * @param nbrOfRetriesInCaseOfError
     */
    public void setNbrOfRetriesInCaseOfError(int nbrOfRetriesInCaseOfError) {
        // Bounds both segment restarts during transmission and consecutive CRC failures during
        // reception; the value is not range-checked.
        mNbrOfRetriesInCaseOfError = nbrOfRetriesInCaseOfError;
    }

    /**
     * Indicate if fast commands are used
     *
     * @return true if fast commands are used to read/write from mailbox
     */
    public boolean getFastCommandsUsage(){
        return mUseFastCommands;
    }

    /**
     * When set, fast commands are used to read / write the Mailbox and to read the Dynamic registers.
     *
     * @param useFastCommands true or false.
     */
    public void setFastCommandUsage(boolean useFastCommands){
        // Selects which ST25DVTag methods are called by readMailboxMessage, writeMailboxMessage
        // and readDynConfig below.
        mUseFastCommands = useFastCommands;
    }

    private void sleepInMs(long ms) throws InterruptedException {
        // Zero or negative delays skip the sleep, so setting any spacing to 0 disables that wait.
        if (ms > 0) {
            STLog.i("sleep " + ms + " ms");
            Thread.sleep(ms);
        }
    }

    /**
     * Set the maximum number of packets per segment.
     * Default is 20
     * Must be bigger than 0.
     *
     * @param nbrOfPacketsPerSegment positive integer higher than 0
     * @throws STException
     */
    public void setSegmentLength(int nbrOfPacketsPerSegment) throws STException {
        // Rejects 0 and negatives with BAD_PARAMETER. A new value takes effect at the next segment
        // cut.
        if (nbrOfPacketsPerSegment < 1) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        } else {
            STLog.i("setSegmentLength: " + nbrOfPacketsPerSegment);
            mNbrOfPacketsPerSegment = nbrOfPacketsPerSegment;
        }
    }

    /**
     * Send FTM data (equivalent to sendFtmData(,,,,,,2))
     *
     * @param data
     * @param isErrorControlNeeded
     * @param transferProgressionListener
     * @throws STException
     */
    public void sendFtmData(byte[] data, boolean isErrorControlNeeded, boolean isResponseExpected,
                            TransferProgressionListener transferProgressionListener, TransferCompletionListener transferCompletionListener, int timeOutInMs) throws STException {
        // Passes only HIGH_DATA_RATE_MODE. Whether addressed mode is then used follows from the
        // ADDRESSED_MODE bit test in the main overload.
        byte flags = Iso15693CustomCommand.HIGH_DATA_RATE_MODE; // ==> Data rate = High

        sendFtmData(data, isErrorControlNeeded, isResponseExpected, transferProgressionListener, transferCompletionListener, timeOutInMs, flags);
    }

    /**
     * Main send function to transmit data stored in the "data" array.
     * Call the callback transferCompletionListener when done or if an error occurs
     *
     * @param data the data array that needs to be handled
     * @param isErrorControlNeeded flag indicating if the data need to be transmitted using error control
     * @param transferProgressionListener the callback to use to notify the transfer progression
     * @param transferCompletionListener the callback to use to notify the transfer completion
     * @param timeOutInMs the transfer maximum time before being cancelled
     * @param flags the Mailbox commands field flag (recommended value: 2)
     * @throws STException
     */
    public void sendFtmData(byte[] data, boolean isErrorControlNeeded, boolean isResponseExpected,
                            TransferProgressionListener transferProgressionListener, TransferCompletionListener transferCompletionListener, int timeOutInMs, byte flags) throws STException {
        // One transfer at a time: any state other than IDLE, including a reception or a pending
        // acknowledge, gives CMD_FAILED.
        if (mState != State.IDLE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        } else {
            // Check parameters
            // ----------------
            if ((data == null) || (data.length == 0)) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            // Checked before any field changes, so a refused call leaves the protocol as it was.
            if (!mST25DVTag.isMailboxEnabled(true)) {
                STLog.e("Mailbox is not enabled!");
                throw new STException(STException.STExceptionCode.CMD_FAILED);
            }

            // Store parameters
            // ----------------
            mTimeOutInMs = timeOutInMs;
            mNumberOfBytesToSend = data.length;
            mTransferProgressionListener = transferProgressionListener;
            mTransferCompletionListener = transferCompletionListener;
            // Counters restart, so the first packet takes the FIRST or SINGLE layout and segment 0
            // is sent with PARITY clear.
            mCurrentPacketNumber = 0;
            mCurrentSegmentNumber = 0;

            // The caller's array is wrapped, not copied, so it must stay unchanged until the
            // transfer ends.
            mTransmissionByteArrayInputStream = new ByteArrayInputStream(data);
            mTransmissionSegmentInputStream = null;

            mFlag = flags;

            // Addressed mode adds more command header bytes, which shrinks mMaxTransmissionSize in
            // setMaxTransmissionSize.
            if ((flags & Iso15693CustomCommand.ADDRESSED_MODE) == Iso15693CustomCommand.ADDRESSED_MODE) {
                mUseAddressedMode = true;
            } else {
                mUseAddressedMode = false;
            }

            // Must come after the mode choice above, because the packet limit depends on it.
            setMaxTransmissionSize();

            mNumberOfTransmissionRetries = 0;
            mIsErrorControlNeeded = isErrorControlNeeded;

            mIsResponseExpected = isResponseExpected;

            // Send the first packet
            // ---------------------
            STLog.i("sendFtmData: Data Size = " + mTransmissionByteArrayInputStream.available() + " Bytes");

            // The state is set before the release so the woken thread sees PREPARE_PACKET rather
            // than IDLE.
            setState(State.PREPARE_PACKET);
            ftmSemaphore.release();
        }
    }

    /**
     * Send FTM data and wait for completion (equivalent to sendFtmDataAndWaitForCompletion(,,,,,2))
     *
     * @param data the data array that needs to be handled
     * @param isErrorControlNeeded flag indicating if the data need to be transmitted using error control
     * @param isResponseExpected define if a response is expected
     * @param transferProgressionListener the callback to use to notify the transfer progression
     * @param timeOutInMs the transfer maximum time before being cancelled
     * @return the received response, or null if the transfer failed
     * @throws STException
     */
    public byte[] sendFtmDataAndWaitForCompletion(byte[] data, boolean isErrorControlNeeded, boolean isResponseExpected,
                            final TransferProgressionListener transferProgressionListener, int timeOutInMs) throws STException, InterruptedException {
        byte flags = Iso15693CustomCommand.HIGH_DATA_RATE_MODE; // ==> Data rate = High

        return sendFtmDataAndWaitForCompletion(data, isErrorControlNeeded, isResponseExpected, transferProgressionListener, timeOutInMs, flags);
    }

    /**
     * Send the data stored in the "data" array and block until the transfer is completed.
     *
     * @param data the data array that needs to be handled
     * @param isErrorControlNeeded flag indicating if the data need to be transmitted using error control
     * @param transferProgressionListener the callback to use to notify the transfer progression
     * @param timeOutInMs the transfer maximum time before being cancelled
     * @param isResponseExpected define if a response is expected. If yes, the protocol will continue to
     *                           wait for a response after sending all the packets
     *                           if no, the protocol end after sending the last packet
     * @param flags the Mailbox commands field flag
     * @return the received response, or null if the transfer failed
     * @throws STException
     */
    public byte[] sendFtmDataAndWaitForCompletion(byte[] data, boolean isErrorControlNeeded, boolean isResponseExpected,
                            final TransferProgressionListener transferProgressionListener, int timeOutInMs, byte flags) throws STException, InterruptedException {
        // Cleared before sending, so a previous transfer's completion cannot end this wait.
        mTransferDone = false;

        // Runs on the FTM thread. The result fields are written first, and synchronized(this)
        // locks this listener object, the same one the caller waits on below, so the flag change
        // and notifyAll cannot be missed.
        TransferCompletionListener transferCompletionListener = new TransferCompletionListener() {

            @Override
            public void transferDone(TransferStatus transferStatus, byte response[]) {
                mFtmReceivedData = response;
                mFtmTransferStatus = transferStatus;

                synchronized (this) {
                    mTransferDone = true;
                    this.notifyAll();
                }
            }
        };

        sendFtmData(data, isErrorControlNeeded, isResponseExpected, transferProgressionListener, transferCompletionListener, timeOutInMs, flags);

        // The loop guards against spurious wakeups and also covers a transfer that completed
        // before the caller took the lock. WAIT_FOR_EVER (0) waits without a timeout.
        synchronized (transferCompletionListener) {
            while (!mTransferDone) {
                transferCompletionListener.wait(WAIT_FOR_EVER);
            }
        }

        // Failure and cancellation both return null; a successful transfer with no response
        // expected also returns null.
        if (mFtmTransferStatus == TransferStatus.TRANSFER_OK) {
            STLog.i("Transfer OK");

            return mFtmReceivedData;
        } else {
            STLog.e("Transfer failed!");

            return null;
        }
    }

    /**
     * Return the maximum size of a packet written in the Mailbox
     *
     * @return size in byte
     */
    public int getMaxTransmissionSize() {
        return mMaxTransmissionSize;
    }

    private void setMaxTransmissionSize() {
        // Without a tag, the limits keep their previous values, which are 0 before the first
        // computation.
        if (mST25DVTag == null){
            return;
        }

        // Example: a reader limit of 256 in addressed mode gives min(256 - 12, 256) = 244. Any
        // limit above 268 is capped at the mailbox size, 256.
        mMaxTransceiveSize = mST25DVTag.getReaderInterface().getMaxTransmitLengthInBytes();
        if (mUseAddressedMode) {
            mMaxTransmissionSize = (Math.min(mMaxTransceiveSize - WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_ADDRESSED_CMD, MAILBOX_SIZE));
        } else {
            mMaxTransmissionSize = (Math.min(mMaxTransceiveSize - WRITE_MSG_NFC_CMD_HEADER_LENGTH_FOR_NON_ADDRESSED_CMD, MAILBOX_SIZE));
        }
    }

    /**
     * Every unrecoverable error ends here: the listener gets TRANSFER_FAILED with no data and the
     * thread goes IDLE. Callers return right after, since a later setState would override this
     * IDLE.
     */
    private void handleFatalError(String errrorMessage) {
        STLog.e(errrorMessage);
        STLog.e("Communication cancelled! Going back to IDLE state");

        finalizeTransfer(TransferStatus.TRANSFER_FAILED, null);
    }

    /**
     * IDLE is set before the listener runs, so sendFtmData or receiveData called from the callback
     * pass their IDLE check.
     */
    private void finalizeTransfer(TransferStatus transferStatus, byte[] response) {
        setState(State.IDLE);

        if(mTransferCompletionListener != null) {
            mTransferCompletionListener.transferDone(transferStatus, response);
        }
    }


    private void createThread() {
        // Start the reception thread
        // --------------------------
        mFtmTheadRunning = true;
        // Single worker thread that runs every state step; the public methods hand it work only
        // through fields and the semaphore.
        new Thread(() -> {
            STLog.i("FtmProtocol thread created");

            while (mFtmTheadRunning) {
                try {
                    // Checked first on every pass, so a cancel is reported even while the transfer
                    // is paused.
                    if (mCancelCurrentTransfer && mState != State.IDLE) {
                        STLog.w("Transmission cancelled");
                        mCancelCurrentTransfer = false;
                        finalizeTransfer(TransferStatus.TRANSFER_CANCELLED, null);
                    }

                    // While paused, no state step runs, so no tag commands are sent.
                    if (mPauseCurrentTransfer) {
                        sleepInMs(mSleepTimeInMsWhenPaused);
                        continue;
                    }

                    // Each case performs one step and sets the next state itself; the spacing
                    // helpers then hold back the next command.
                    switch (mState) {
                        case PREPARE_PACKET:
                            sendNextPacket();
                            // Enforces mMinTimeInMsBetweenSendCmds after the write just done,
                            // counting from saveTimeOfLastNfcCommand.
                            sleepBetweenSendCmds();
                            break;

                        case SEND_PACKET:
                            resendPacket();
                            sleepBetweenSendCmds();
                            break;

                        case WAIT_FOR_ACK:
                            waitForAcknowledge();
                            // Don't sleep if we have just detected the acknowledge event, in order to limit the response time
                            if (mState == State.WAIT_FOR_ACK) {
                                sleepWhenWaitingForAck();
                            }
                            break;

                        case RECEIVE_PACKET:
                            // Polls MB_CTRL_DYN. An empty mailbox starts or continues the timeout
                            // clock; a waiting packet resets the clock and is read.
                            if (isMailboxAvailableForReading()) {
                                resetTimeOfFirstError();
                                receiveNextPacket();
                            } else {
                                // The first empty poll returns 0 and starts the clock. With the
                                // 5000 ms default, polling continues until more than 5 s pass
                                // without data.
                                long deltaInMs = getTimeSinceFirstError();
                                if (deltaInMs > mTimeOutInMs) {
                                    handleFatalError("Error! Timeout when waiting data from MCU");
                                }
                            }
                            sleepBetweenReceiveCmds();
                            break;

                        case SEND_ACK:
                            sendAcknowledge();
                            break;

                        default:
                            // IDLE: block until a new transfer or stopFtmThread releases a permit.
                            ftmSemaphore.acquire();
                            STLog.i("FTM Semaphore received");
                            break;
                    }

                } catch (InterruptedException e) {
                    // A sleep interrupted during a step fails the transfer but leaves the thread
                    // running.
                    e.printStackTrace();
                    handleFatalError("Thread sleep interrupted");
                }
            }

            STLog.i("FtmProtocol thread stopped");
        }).start();
    }


    /**
     * Receive FTM data
     * @param transferProgressionListener notify the data transfer progression
     * @throws STException
     */
    public void receiveData(TransferProgressionListener transferProgressionListener) throws STException {
        // The listener is kept for the whole reception and is called after each processed packet.
        mTransferProgressionListener = transferProgressionListener;
        receiveData();
    }

    /**
     * Receive FTM data
     * @throws STException
     */
    private void receiveData() throws STException {
        // Accepted only from IDLE. updateTransmissionProgress also calls it on the FTM thread
        // right after setting IDLE, so a response follows the command within the same transfer and
        // goes to the same completion listener.
        if (mState != State.IDLE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        } else {
            STLog.i("receiveData");

            // Re-init some internal variables
            // -------------------------------
            mCurrentPacketNumber = 0;
            mCurrentSegmentNumber = 0;
            mReceptionOutputStream.reset();
            mReceptionSegmentOutputStream.reset();
            mReceptionWithAck = false;
            mReceptionStatus = ReceptionStatus.WAITING_FOR_FIRST_PACKET;

            setState(State.RECEIVE_PACKET);
            // When called from the FTM thread, this release only leaves a spare permit for the
            // next IDLE pass.
            ftmSemaphore.release();
        }
    }

    private void setState(State newState) {
        mState = newState;
        STLog.i("mState = " + mState);
    }

    // Mailbox Functions
    // -----------------

    private boolean isMailboxAvailableForReading() {
        // Returns true only when the mailbox is enabled, holds no message written over RF, and
        // holds a message put by the host side. Tag errors of the listed kinds are logged and read
        // as "not available", leaving the caller's timeout to deal with them.
        boolean isMailboxAvailableForReading = false;

        try {
            STLog.i("isMailboxAvailableForReading");

            notifyTestPoint(TestPoint.CHECKING_IF_MB_AVAILABLE_FOR_READING);

            byte mbCtrlDynRegisterValue = readDynamicRegister(ST25DVTag.MB_CTRL_DYN, mFlag); // MB_CTRL_Dyn register

            // Check if the Mailbox is enabled
            if (!isMailboxEnabled(mbCtrlDynRegisterValue)) {
                // A disabled mailbox is treated as fatal at once rather than waiting for the
                // timeout.
                handleFatalError("Error! Mailbox not enabled!");
            } else {
                // A message written over RF that is still present takes precedence; the result
                // stays false until it has been consumed.
                if (hasRFPutMsg(mbCtrlDynRegisterValue)) {
                    // The Mailbox still contains a message written by RF
                } else {
                    if (hasHostPutMsg(mbCtrlDynRegisterValue)) {
                        STLog.i("Some data are available for reading");
                        isMailboxAvailableForReading = true;
                    }
                }
            }
        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                    STLog.w("Error in isMailboxAvailableForReading: TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    STLog.w("Error in isMailboxAvailableForReading: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in isMailboxAvailableForReading()");
                    break;
            }
        }

        return isMailboxAvailableForReading;
    }

    /**
     * Called after each successful tag exchange, so timeouts measure continuous failure rather
     * than total transfer time.
     */
    public void resetTimeOfFirstError() {
        mTimeOfFirstError = 0;
        mRestartedFromFirstSegmentPacket = false;
    }

    /**
     * Wall-clock time in ms, taken just before each tag command so the spacing helpers count from
     * the command's start.
     */
    private void saveTimeOfLastNfcCommand() {
        Calendar rightNow = Calendar.getInstance();
        mTimeOfLastNfcCommand = rightNow.getTimeInMillis();
    }

    public void setMinTimeInMsBetweenSendCmds(long ms) {
        mMinTimeInMsBetweenSendCmds = ms;
    }

    public void setMinTimeInMsBetweenReceiveCmds(long ms) {
        mMinTimeInMsBetweenReceiveCmds = ms;
    }

    public void setMinTimeInMsWhenWaitingAck(long minTimeInMsWhenWaitingAck) {
        mMinTimeInMsWhenWaitingAck = minTimeInMsWhenWaitingAck;
    }

    /**
     * Sleeps only for the part of the minimum interval not yet elapsed. For example, 30 ms after
     * the last command with the 100 ms default it sleeps 70 ms; after 120 ms it does not sleep.
     */
    private void sleepBetweenSendCmds() throws InterruptedException {
        Calendar rightNow = Calendar.getInstance();
        long now = rightNow.getTimeInMillis();
        long deltaInMs = now - mTimeOfLastNfcCommand;
        if (deltaInMs < mMinTimeInMsBetweenSendCmds) {
            long delayInMs = mMinTimeInMsBetweenSendCmds - deltaInMs;
            sleepInMs(delayInMs);
        }
    }

    /**
     * Same rule with mMinTimeInMsBetweenReceiveCmds; also used after a segment CRC failure to
     * delay the next poll.
     */
    private void sleepBetweenReceiveCmds() throws InterruptedException {
        Calendar rightNow = Calendar.getInstance();
        long now = rightNow.getTimeInMillis();
        long deltaInMs = now - mTimeOfLastNfcCommand;
        if (deltaInMs < mMinTimeInMsBetweenReceiveCmds) {
            long delayInMs = mMinTimeInMsBetweenReceiveCmds - deltaInMs;
            sleepInMs(delayInMs);
        }
    }

    /**
     * Same rule with mMinTimeInMsWhenWaitingAck, 10 ms by default.
     */
    private void sleepWhenWaitingForAck() throws InterruptedException {
        Calendar rightNow = Calendar.getInstance();
        long now = rightNow.getTimeInMillis();
        long deltaInMs = now - mTimeOfLastNfcCommand;
        if (deltaInMs < mMinTimeInMsWhenWaitingAck) {
            long delayInMs = mMinTimeInMsWhenWaitingAck - deltaInMs;
            sleepInMs(delayInMs);
        }
    }

    /**
     * The first call after a reset starts the error clock and returns 0; later calls return the
     * elapsed ms until resetTimeOfFirstError clears it. For example, a first failure at t and a
     * later call at t + 1200 return 1200.
     */
    private long getTimeSinceFirstError() {
        Calendar rightNow = Calendar.getInstance();
        long now = rightNow.getTimeInMillis();
        long deltaInMs = 0;

        if (mTimeOfFirstError != 0) {
            deltaInMs = now - mTimeOfFirstError;
            STLog.i(String.format("deltaInMs = %d", deltaInMs));
        } else {
            mTimeOfFirstError = now;
        }

        return deltaInMs;
    }



    // ======================= RECEPTION =======================

    private void receiveNextPacket() {
        // Reads one mailbox message and processes it as a packet: checks the RF status, decodes
        // the control byte, updates the reception status, extracts the data, then buffers it in
        // the current segment or appends it to the result. Tag errors of the listed kinds are
        // retried by the next poll until mTimeOutInMs; other failures are fatal.
        try {
            STLog.i("receiveNextPacket");
            notifyTestPoint(TestPoint.BEFORE_READING_PACKET);

            // Read the Mailbox
            // ----------------
            saveTimeOfLastNfcCommand();

            // Offset 0 and size 0 are passed for the whole message. The returned array starts with
            // a status byte followed by the packet.
            byte receivedData[] = readMailboxMessage(0, 0, mFlag);
            STLog.i("<== receivedData (" + receivedData.length + " Bytes) for Segment " + mCurrentSegmentNumber + ": " + Helper.convertHexByteArrayToString(receivedData));
            resetTimeOfFirstError();

            // Counted even for packets that are ignored below.
            mCurrentPacketNumber += 1;

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receivedData);

            // RF Cmd Status
            // -------------
            byte statusOfRfCommand = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
            // A nonzero first byte means the mailbox read reported a failure; reception stops.
            if (statusOfRfCommand != 0) {
                handleFatalError("Error! RF Cmd failed!");
                return;
            }

            // Packet Length
            // -------------
            int packetLength = byteArrayInputStream.available() - CONTROL_BYTE_FIELD_LENGTH;

            // Control Byte
            // ------------
            byte controlByte = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);

            // Decodes the fields set by preparePacket. For example, 0x15 = segment start (0x10) |
            // FIRST_PACKET position (0x04) | segment bit (0x01): an even segment whose packet
            // carries a total length field.
            boolean isPacketDataLengthFieldPresent = (controlByte & PACKET_LENGTH_FIELD_PRESENT) == PACKET_LENGTH_FIELD_PRESENT;
            boolean isSegmentStart = (controlByte & SEGMENT_START) == SEGMENT_START;
            boolean isSegmentEnd = (controlByte & SEGMENT_END) == SEGMENT_END;
            boolean isSegmentMiddle = !isSegmentStart && !isSegmentEnd;
            boolean isOddSegment = (controlByte & PARITY) == PARITY;
            byte packetPosition = (byte) ((controlByte & 0xC) >> PACKET_POSITION_OFFSET);
            // Only FIRST_PACKET carries the four-byte total length.
            boolean isTotalLengthFieldPresent  = (packetPosition ==  FIRST_PACKET);

            printControlByte(controlByte);

            if (isOddSegment) {
                STLog.i("Odd Segment");
            } else {
                STLog.i("Even Segment");
            }

            if (isSegmentStart) notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_START);
            if (isSegmentMiddle) notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_MIDDLE);
            if (isSegmentEnd) notifyTestPoint(TestPoint.AFTER_READING_SEGMENT_END);

            // Runs before the retransmission check below, so a segment-start packet can leave
            // WAITING_FOR_RETRANSMISSION and be used at once.
            checkConsistency(packetPosition, isSegmentStart, isSegmentEnd);

            // An ignored packet has still been counted and has still reset the error clock.
            if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
                STLog.w("WAITING_FOR_RETRANSMISSION: Packet ignored");
                return;
            }

            // Packet Data Length
            // ------------------
            if (isPacketDataLengthFieldPresent) {
                // Skip the Packet Length field
                Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
            }

            // Total Length
            // ------------
            if (packetPosition == FIRST_PACKET) {
                // The four bytes are read in order and converted by Helper. The value is the size
                // of all the data to be received, CRCs excluded.
                byte totalLengthData[] = new byte[TOTAL_LENGTH_FIELD_LENGTH];
                totalLengthData[0] = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
                totalLengthData[1] = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
                totalLengthData[2] = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
                totalLengthData[3] = Helper.readNextByteOfByteArrayInputStream(byteArrayInputStream);
                mReceptionTotalLength = Helper.convert4BytesHexaFormatToInt(totalLengthData);
                STLog.i("CmdTotalLength: " + mReceptionTotalLength);
            }

            // A segment start discards any partial segment and switches the reception to
            // acknowledged mode for the rest of the transfer.
            if (isSegmentStart) {
                mReceptionSegmentOutputStream.reset();
                mReceptionWithAck = true;
            }

            // Data
            // ----
            int dataLength = getReceivedDataLength(packetLength, isPacketDataLengthFieldPresent, isTotalLengthFieldPresent);
            STLog.i("dataLength: " + dataLength);

            // For a segment-end packet the data includes the trailing four-byte CRC; it stays in
            // the segment buffer until checkSegmentCrc splits it off.
            byte[] data = new byte[dataLength];

            int nbrOfBytesRead = byteArrayInputStream.read(data, 0, data.length);
            if (nbrOfBytesRead != dataLength) {
                handleFatalError("Error! Incorrect number of data");
                return;
            }

            // A single packet has no total length field, so the total is its data length, less the
            // CRC when it also ends a segment. For example, 20 data bytes plus the CRC give
            // dataLength 24 and a total of 20.
            if (packetPosition == SINGLE_PACKET) {

                if (isSegmentEnd) {
                    mReceptionTotalLength = dataLength - CRC_FIELD_LENGTH;
                } else {
                    mReceptionTotalLength = dataLength;
                }

                STLog.i("Cmd Total Length: " + mReceptionTotalLength);
                if (mReceptionTotalLength <= 0) {
                    handleFatalError("Invalid mCmdTotalLength!");
                    return;
                }
            }

            // Acknowledged data waits for its CRC check; unacknowledged data is final at once.
            if (mReceptionWithAck) {
                mReceptionSegmentOutputStream.write(data);

                // Check Segment CRC
                // -----------------
                if (isSegmentEnd) {
                    checkSegmentCrc(isOddSegment);
                }

            } else {
                mReceptionOutputStream.write(data);
                checkIfReceptionCompleted();
            }

            updateReceptionProgress();

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                    STLog.w("Error in readNextPacket: TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    STLog.w("Error in readNextPacket: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in readNextPacket()");
                    break;
            }

            // The clock starts at the first failed read. Until mTimeOutInMs passes, the state
            // stays RECEIVE_PACKET and the next loop polls again.
            long deltaInMs = getTimeSinceFirstError();
            if (deltaInMs > mTimeOutInMs) {
                handleFatalError("Error! Timeout when receiving data");
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            handleFatalError("Error while computing CRC!");

        } catch (InterruptedException e) {
            e.printStackTrace();
            handleFatalError("Sleep interrupted!");
        }
    }

    /**
     * Moves mReceptionStatus according to the packet's position and segment flags. The first
     * packet decides the mode: with a segment start the reception is segment-based, without one
     * every packet is taken as it is. A MIDDLE or END packet first means the start was missed, so
     * packets are dropped until a segment start.
     */
    private void checkConsistency(byte packetPosition, boolean isSegmentStart, boolean isSegmentEnd) throws STException {
        STLog.i("checkConsistency");

        switch (mReceptionStatus) {

            case WAITING_FOR_FIRST_PACKET:
                switch (packetPosition) {
                    case SINGLE_PACKET:
                    case FIRST_PACKET:
                        if (isSegmentStart) {
                            mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                        } else {
                            mReceptionStatus = ReceptionStatus.WAITING_FOR_PACKETS_WITHOUT_ACK;
                        }
                        break;

                    case MIDDLE_PACKET:
                    case END_PACKET:
                        STLog.e("Invalid First packet!");
                        mReceptionStatus = ReceptionStatus.WAITING_FOR_RETRANSMISSION;
                        break;

                    default:
                        // Not possible
                        handleFatalError("Invalid enum value");
                        break;
                }
                break;

            case WAITING_FOR_FIRST_SEGMENT_PACKET:
                if (isSegmentStart) {
                    // At this stage, whatever if received packets are part or not of a segment
                    // they are interpreted as packets from a segment. This simplify the code
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                } else {
                    STLog.e("Error! Expecting a segmentStart packet!");
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_RETRANSMISSION;
                }
                break;

            case WAITING_FOR_RETRANSMISSION:
                // While dropping, a segment end is answered with SEGMENT_ERROR so the sender
                // restarts its segment; the next segment start resumes normal reception.
                if (isSegmentEnd) {
                    // Send acknowledge / reject packet
                    sendSegmentStatus(SEGMENT_ERROR);
                }

                if (isSegmentStart) {
                    mReceptionStatus = ReceptionStatus.WAITING_FOR_NEXT_SEGMENT_PACKET;
                }
                break;

            // A sender that began without error control must not send segment flags.
            case WAITING_FOR_PACKETS_WITHOUT_ACK:
                if (isSegmentStart || isSegmentEnd) {
                    // Not possible
                    handleFatalError("Received segment packets when not expected!");
                }
                break;
        }
    }

    /**
     * Completes the reception once the result buffer holds exactly the announced total; more is
     * fatal, and less leaves the state unchanged. With a total of 300, nothing happens at 239
     * bytes, and the transfer ends at 300.
     */
    private void checkIfReceptionCompleted() {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        STLog.i("checkIfReceptionCompleted");

        int receivedBytes = mReceptionOutputStream.size();
        STLog.i("receivedBytes: " + receivedBytes);
        STLog.i("mCmdTotalLength: " + mReceptionTotalLength);
        if (receivedBytes > mReceptionTotalLength) {
            handleFatalError(String.format("Error! Received more bytes than expected (0x%x vs 0x%x)", receivedBytes, mReceptionTotalLength));
            return;
        }

        // Reception done
        if (receivedBytes == mReceptionTotalLength) {
            finalizeTransfer(TransferStatus.TRANSFER_OK, mReceptionOutputStream.toByteArray());
        }
    }

    /**
     * Splits the buffered segment into data and its last four bytes, compares them with
     * Crc.computeCrc of the data, and queues an acknowledge through sendSegmentStatus; the thread
     * writes it on the next pass through SEND_ACK.
     */
    private void checkSegmentCrc(boolean isOddSegment) throws STException, IOException, InterruptedException {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        STLog.i("checkSegmentCrc");

        byte[] segmentData = mReceptionSegmentOutputStream.toByteArray();
        // At least one data byte besides the CRC is required.
        if (segmentData.length < CRC_FIELD_LENGTH + 1) {
            handleFatalError("Invalid segment length!");
            return;
        }

        byte[] data = new byte[segmentData.length - CRC_FIELD_LENGTH];
        System.arraycopy(segmentData, 0, data, 0, data.length);

        byte[] receivedCrc = new byte[CRC_FIELD_LENGTH];
        System.arraycopy(segmentData, data.length, receivedCrc, 0, receivedCrc.length);

        // Compute CRC
        // -----------
        byte[] computedCrc = Crc.computeCrc(data);
        STLog.i(String.format("computedCrc (calculated on %d bytes): %s", data.length, Helper.convertHexByteArrayToString(computedCrc)));
        notifyTestPoint(TestPoint.CHECKING_SEGMENT_CRC, computedCrc);

        // Check Status
        // ------------
        if (Arrays.equals(receivedCrc, computedCrc)) {

            // Segments 0, 2, ... expect PARITY clear and 1, 3, ... expect it set. A segment with a
            // good CRC and the other parity is taken as a repeat of the one already appended: it
            // is answered SEGMENT_OK but not stored again.
            boolean isExpectingOddSegment = ((mCurrentSegmentNumber % 2) == PACKET_BELONGING_TO_A_SEGMENT);
            if (isExpectingOddSegment == isOddSegment) {
                STLog.i("The received segment has the expected parity");

                mReceptionOutputStream.write(data);
                mCurrentSegmentNumber += 1;
            } else {
                STLog.w("The received segment doesn't have the expected parity. Ignore it");
            }

            mSegmentReceptionCrcError = 0;
            mReceptionSegmentOutputStream.reset();
            sendSegmentStatus(SEGMENT_OK);

        } else {
            STLog.e("Invalid CRC! computedCrc = " + Helper.convertHexByteArrayToString(computedCrc));
            sendSegmentStatus(SEGMENT_ERROR);

            // Counts consecutive failures; with the default 50, the 51st failure in a row ends the
            // reception. The SEGMENT_ERROR already queued is then not written, because
            // handleFatalError replaces SEND_ACK with IDLE.
            mSegmentReceptionCrcError++;

            // Delay mailbox availability check
            sleepBetweenReceiveCmds();

            if (mSegmentReceptionCrcError > mNbrOfRetriesInCaseOfError) {
                handleFatalError("CRC error: Reception failed!");
            }
        }
    }

    /**
     * Only records the value and switches to SEND_ACK; nothing is written here.
     */
    private void sendSegmentStatus(byte segmentStatus) throws STException {
        if (segmentStatus == SEGMENT_OK) {
            STLog.i("Send SEGMENT_OK");
        } else {
            STLog.i("Send SEGMENT_ERROR");
        }

        mSegmentStatus = segmentStatus;
        setState(State.SEND_ACK);
    }

    /**
     * Writes the one-byte status queued by sendSegmentStatus into the mailbox and returns to
     * RECEIVE_PACKET. On the listed tag errors the write is not retried: the partial segment is
     * dropped and reception resumes as after a successful write.
     */
    private void sendAcknowledge() {
        byte[] data = new byte[1];
        data[0] = mSegmentStatus;

        try {
            STLog.i("sendAcknowledge: " + (mSegmentStatus == SEGMENT_OK ? "SEGMENT_OK" : "SEGMENT_ERROR"));
            notifyTestPoint(TestPoint.BEFORE_SENDING_ACK);

            // Write acknowledge in mailbox
            // ----------------------------
            saveTimeOfLastNfcCommand();
            writeMailboxMessage(data.length, data, mFlag);

            notifyTestPoint(TestPoint.AFTER_SENDING_ACK);
            resetTimeOfFirstError();

            mReceptionSegmentOutputStream.reset();

            setState(State.RECEIVE_PACKET);

            // After SEGMENT_OK for the last segment, the result holds the full total, so an
            // acknowledged reception completes here.
            checkIfReceptionCompleted();

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("Error in sendAcknowledge: " + e.getError().toString());

                    mReceptionSegmentOutputStream.reset();
                    setState(State.RECEIVE_PACKET);
                    checkIfReceptionCompleted();
                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendAcknowledge()");
                    break;
            }
        }
    }

    /**
     * Subtracts the optional fields from the bytes after the control byte. For example, a
     * FIRST_PACKET with 243 bytes after the control byte and no length field leaves 239 data
     * bytes. A result of 0 or less raises INVALID_DATA, which receiveNextPacket treats as fatal.
     */
    private int getReceivedDataLength(int packetLength, boolean isPacketDataLengthFieldPresent, boolean isTotalLengthFieldPresent) throws STException {
        STLog.i("getReceivedDataLength");

        int receivedDataLength = packetLength;

        if (isPacketDataLengthFieldPresent) {
            receivedDataLength -= PACKET_LENGTH_FIELD_LENGTH;
        }

        if (isTotalLengthFieldPresent) {
            receivedDataLength -= TOTAL_LENGTH_FIELD_LENGTH;
        }

        if (receivedDataLength <= 0) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }

        return receivedDataLength;
    }

    // ===========================================================
    private void updateTransmissionProgress() {
        // With error control, bytes of the segment in flight count as sent but not as acknowledged
        // until SEGMENT_OK. Example with 5000 bytes and a 4851-byte first segment: while it is
        // sent, 149 remain in the main stream, so acknowledged = max(0, 5000 - 149 - 4851) = 0.
        // After SEGMENT_OK the segment stream is null, mSegmentDataLength becomes 0, and
        // acknowledged = 4851.
        if (mIsErrorControlNeeded) {

            int numberOfRemainingData = mTransmissionByteArrayInputStream.available();

            int numberOfAcknowledgedSegmentData;
            int numberOfSentSegmentData;
            int numberOfRemainingSegmentData;

            if (mTransmissionSegmentInputStream != null) {
                numberOfRemainingSegmentData = mTransmissionSegmentInputStream.available();

                numberOfSentSegmentData = mSegmentDataLength - numberOfRemainingSegmentData;

            } else {
                // No segment in flight: mSegmentDataLength is zeroed here so the acknowledged
                // count below includes the last accepted segment.
                numberOfRemainingSegmentData = 0;

                mSegmentDataLength = 0;
                numberOfSentSegmentData = 0;
            }

            numberOfAcknowledgedSegmentData = Math.max(0, mNumberOfBytesToSend - numberOfRemainingData - mSegmentDataLength);

            int totalNumberOfSentBytes = numberOfAcknowledgedSegmentData + numberOfSentSegmentData;
            int totalNumberOfAcknowledgedBytes = numberOfAcknowledgedSegmentData;

            if (mTransferProgressionListener != null) {
                mTransferProgressionListener.transmissionProgress(totalNumberOfSentBytes, totalNumberOfAcknowledgedBytes, mNumberOfBytesToSend);
            }

            // Both counts reach zero only after the final segment's SEGMENT_OK, because
            // segment-end packets go to WAIT_FOR_ACK instead of coming here, and a restart rewinds
            // the segment stream.
            if (((numberOfRemainingData) + (numberOfRemainingSegmentData)) == 0) {
                if (mIsResponseExpected) {
                    STLog.w("Command transmitted. Wait for the response");
                    // IDLE comes first because receiveData refuses any other state.
                    setState(State.IDLE);

                    try {
                        receiveData();
                    } catch (STException e) {
                        e.printStackTrace();
                        handleFatalError("Fatal error in updateTransmissionProgress()");
                    }

                } else {
                    STLog.w("Command transmitted. No response expected so going back to IDLE state");
                    finalizeTransfer(TransferStatus.TRANSFER_OK, null);
                }

            } else {
                // Data remains, so the next loop continues the segment or cuts a new one.
                setState(State.PREPARE_PACKET);
            }

        } else {
            // Without error control, every written packet counts as acknowledged.
            int numberOfRemainingData = mTransmissionByteArrayInputStream.available();

            int totalNumberOfSentBytes = mNumberOfBytesToSend - numberOfRemainingData;
            int totalNumberOfAcknowledgedBytes = totalNumberOfSentBytes;

            if (mTransferProgressionListener != null) {
                mTransferProgressionListener.transmissionProgress(totalNumberOfSentBytes, totalNumberOfAcknowledgedBytes, mNumberOfBytesToSend);
            }

            if (numberOfRemainingData == 0) {
                if (mIsResponseExpected) {
                    STLog.w("Command transmitted. Wait for the response");
                    setState(State.IDLE);

                    try {
                        receiveData();
                    } catch (STException e) {
                        e.printStackTrace();
                        handleFatalError("Fatal error in updateTransmissionProgress()");
                    }

                } else {
                    STLog.w("Command transmitted. No response expected so going back to IDLE state");
                    finalizeTransfer(TransferStatus.TRANSFER_OK, null);
                }

            } else {
                setState(State.PREPARE_PACKET);
            }
        }
    }

    /**
     * Reports acknowledged bytes (the result buffer) and total received bytes (that plus the
     * unchecked segment buffer) against the announced total; nothing is reported while packets are
     * being dropped.
     */
    private void updateReceptionProgress() {
        if (mReceptionStatus == ReceptionStatus.WAITING_FOR_RETRANSMISSION) {
            return;
        }

        int numberOfAcknowledgedSegmentData = 0;
        int numberOfSegmentData = 0;

        if (mReceptionOutputStream != null) {
            numberOfAcknowledgedSegmentData = mReceptionOutputStream.size();
        }

        if (mReceptionSegmentOutputStream != null) {
            if (mReceptionSegmentOutputStream.size() > 0) {
                // We have some received segment data
                numberOfSegmentData = mReceptionSegmentOutputStream.size();
            }
        }

        int totalNumberOfReceivedBytes = numberOfAcknowledgedSegmentData + numberOfSegmentData;

        if (mTransferProgressionListener != null) {
            mTransferProgressionListener.receptionProgress(totalNumberOfReceivedBytes, numberOfAcknowledgedSegmentData, mReceptionTotalLength);
        }
    }

    // ===========================================================

    // ======================= TRANSMISSION =======================

    private int getMaxTransmissionSegmentDataLength() {
        // Largest segment payload that fits mNbrOfPacketsPerSegment packets once each loses its
        // control byte and the segment loses the total length field and the CRC. With a 244-byte
        // limit and 20 packets that is 20 * 243 - 9 = 4851 bytes; with one packet, 244 - 9 = 235.
        int maxTransmissionSegmentDataLength;

        if (mNbrOfPacketsPerSegment == 1) {
            maxTransmissionSegmentDataLength = mMaxTransmissionSize - (CONTROL_BYTE_FIELD_LENGTH + TOTAL_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH);

        } else {
            maxTransmissionSegmentDataLength = mNbrOfPacketsPerSegment * (mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH) - (CONTROL_BYTE_FIELD_LENGTH + TOTAL_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH);
        }

        STLog.i("Max segment data size : " + maxTransmissionSegmentDataLength);

        return maxTransmissionSegmentDataLength;
    }

    /**
     * Prepares and writes the next packet. With error control, a new segment is cut when none is
     * in flight, with its CRC computed once, and sendNextSegmentPacket writes the segment's next
     * packet. Without error control, packets are cut directly from the data.
     */
    private void sendNextPacket() throws InterruptedException {
        try {

            STLog.i("sendNextPacket");

            if (mIsErrorControlNeeded) {
                // Get or prepare a segment to transmit if needed
                // ----------------------------------------------
                if ((mTransmissionSegmentInputStream == null) || (mTransmissionSegmentInputStream.available() == 0)) {

                    int maxTransmissionSegmentDataLength = getMaxTransmissionSegmentDataLength();

                    // Get some data from the protocol stack
                    // -------------------------------------
                    int numberOfRemainingBytes = mTransmissionByteArrayInputStream.available();
                    int numberOfBytesToGet = Math.min(maxTransmissionSegmentDataLength, numberOfRemainingBytes);
                    byte[] segmentData = getPacketData(mTransmissionByteArrayInputStream, numberOfBytesToGet);

                    mTransmissionSegmentInputStream = new ByteArrayInputStream(segmentData);
                    // Kept so that a restart can rewind mCurrentPacketNumber and rebuild the same
                    // packet layouts.
                    mStartSegmentPacketNumber = mCurrentPacketNumber;

                    mSegmentDataLength = segmentData.length;

                    mSegmentCrc = Crc.computeCrc(segmentData);
                    STLog.i("mSegmentCrc: " + Helper.convertHexByteArrayToString(mSegmentCrc));
                }

                // Send the next packet of the segment
                // -----------------------------------
                sendNextSegmentPacket();

            } else {
                // No segments: there is no acknowledge and no CRC.
                int availableBytes = mTransmissionByteArrayInputStream.available();

                boolean isPacketDataLengthFieldPresent;
                int totalDataLength = 0;
                boolean isSegmentStart = false;
                boolean isSegmentEnd = false;
                boolean isSegmentMiddle = false;
                byte packetPosition;
                int numberOfBytesToGet;

                // A first packet that fits the data, control byte and length byte becomes
                // SINGLE_PACKET; otherwise it is FIRST_PACKET with the total length. For example,
                // 300 bytes at a 244-byte limit: the first packet takes 244 - 1 - 4 = 239 bytes,
                // then 61 remain and 61 + 2 <= 244 gives a 63-byte END_PACKET.
                if (mCurrentPacketNumber == 0) {
                    if (availableBytes + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH <= mMaxTransmissionSize) {
                        isPacketDataLengthFieldPresent = true;
                        packetPosition = SINGLE_PACKET;
                        numberOfBytesToGet = availableBytes;

                    } else {
                        isPacketDataLengthFieldPresent = false;
                        packetPosition = FIRST_PACKET;
                        totalDataLength = mNumberOfBytesToSend;
                        numberOfBytesToGet = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - TOTAL_LENGTH_FIELD_LENGTH;
                    }

                } else {
                    if (availableBytes + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH <= mMaxTransmissionSize) {
                        isPacketDataLengthFieldPresent = true;
                        packetPosition = END_PACKET;
                        numberOfBytesToGet = availableBytes;

                    } else if (availableBytes + CONTROL_BYTE_FIELD_LENGTH == mMaxTransmissionSize) {
                        // The remainder is exactly one control byte short of the limit, so the end
                        // packet fills the limit without a length field; packets without one must
                        // be exactly mMaxTransmissionSize long. At 244 this happens with 243 bytes
                        // left.
                        isPacketDataLengthFieldPresent = false;
                        packetPosition = END_PACKET;
                        numberOfBytesToGet = availableBytes;

                    } else {
                        // Middle packets always fill the limit: 243 data bytes at a 244-byte
                        // limit.
                        isPacketDataLengthFieldPresent = false;
                        packetPosition = MIDDLE_PACKET;
                        numberOfBytesToGet = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;
                    }
                }

                byte data[] = getPacketData(mTransmissionByteArrayInputStream, numberOfBytesToGet);
                byte packet[] = preparePacket(isPacketDataLengthFieldPresent, isSegmentStart, isSegmentEnd, packetPosition, data, totalDataLength);

                // Segment flags stay false here, so sendPacket never waits for an acknowledge in
                // this mode.
                sendPacket(packet, isSegmentStart, isSegmentMiddle, isSegmentEnd);
            }

        } catch (STException e) {
            e.printStackTrace();
            handleFatalError("Error while preparing the segment!");

        } catch (IOException e) {
            e.printStackTrace();
            handleFatalError("Error while preparing the segment!");
        }
    }

    /**
     * Chooses the layout of the next packet of the current segment from the bytes left in it, then
     * writes the packet. A segment-end packet must leave four bytes for the CRC that sendPacket
     * appends.
     */
    private void sendNextSegmentPacket() throws InterruptedException, STException {
        boolean isPacketDataLengthFieldPresent;
        boolean isSegmentStart;
        boolean isSegmentEnd;
        int totalDataLength = 0;
        byte packetPosition;
        int numberOfBytesToGet;

        STLog.i("sendNextSegmentPacket");

        int remainingSegmentBytes = mTransmissionSegmentInputStream.available();
        if (remainingSegmentBytes == 0) {
            // Should not happen
            handleFatalError("Error! There are no more Bytes to send!!!");
            return;
        }

        // Number 0 occurs only for the first packet of the first segment, including after a
        // restart of that segment.
        if (mCurrentPacketNumber == 0) {
            // One packet per segment: the segment, which getMaxTransmissionSegmentDataLength sizes
            // to 235 bytes at a 244-byte limit, goes whole into one packet marked as both start
            // and end.
            if (mNbrOfPacketsPerSegment == 1) {
                // Packet is the first / last one
                if (mTransmissionByteArrayInputStream.available() == 0) {
                    if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH <= mMaxTransmissionSize) {
                        isPacketDataLengthFieldPresent = true;
                        isSegmentStart = true;
                        isSegmentEnd = true;
                        packetPosition = SINGLE_PACKET;
                        numberOfBytesToGet = remainingSegmentBytes;

                    } else if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + CRC_FIELD_LENGTH == mMaxTransmissionSize) {
                        isPacketDataLengthFieldPresent = false;
                        isSegmentStart = true;
                        isSegmentEnd = true;
                        packetPosition = SINGLE_PACKET;
                        numberOfBytesToGet = remainingSegmentBytes;

                    } else {
                        // Not possible
                        throw new STException(STException.STExceptionCode.INVALID_DATA);
                    }

                } else {
                    // More data follows, so this packet is FIRST_PACKET and carries the total
                    // length: 1 + 4 + 235 + 4 CRC = 244 bytes at a 244-byte limit.
                    isPacketDataLengthFieldPresent = false;
                    isSegmentStart = true;
                    isSegmentEnd = true;
                    packetPosition = FIRST_PACKET;
                    totalDataLength = mNumberOfBytesToSend;
                    numberOfBytesToGet = remainingSegmentBytes;
                }

            } else {
                // The whole segment fits in one packet with the length byte and CRC; for example,
                // 100 bytes give 1 + 1 + 100 + 4 = 106.
                if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH <= mMaxTransmissionSize) {
                    isPacketDataLengthFieldPresent = true;
                    isSegmentStart = true;
                    isSegmentEnd = true;
                    packetPosition = SINGLE_PACKET;
                    numberOfBytesToGet = remainingSegmentBytes;

                } else if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + CRC_FIELD_LENGTH == mMaxTransmissionSize) {
                    isPacketDataLengthFieldPresent = false;
                    isSegmentStart = true;
                    isSegmentEnd = true;
                    packetPosition = SINGLE_PACKET;
                    numberOfBytesToGet = remainingSegmentBytes;

                } else {
                    // Otherwise the segment opens with a FIRST_PACKET carrying 239 data bytes at a
                    // 244-byte limit.
                    isPacketDataLengthFieldPresent = false;
                    isSegmentStart = true;
                    isSegmentEnd = false;
                    packetPosition = FIRST_PACKET;
                    totalDataLength = mNumberOfBytesToSend;
                    numberOfBytesToGet = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH - TOTAL_LENGTH_FIELD_LENGTH;
                }
            }

            // Packet is not the first one
        } else {
            // For later packets, the segment-start flag is set when the packet number is a
            // multiple of mNbrOfPacketsPerSegment. Trace of a 4851-byte first segment at 244:
            // packet 0 takes 239 bytes and packets 1-18 take 243 each, leaving 238. Since 238 + 1
            // + 1 + 4 = 244, packet 19 ends the segment with a length field of 242, and packet 20
            // starts the next segment.
            if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + PACKET_LENGTH_FIELD_LENGTH + CRC_FIELD_LENGTH <= mMaxTransmissionSize) {
                isPacketDataLengthFieldPresent = true;
                isSegmentStart = (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0);
                isSegmentEnd = true;
                packetPosition = (mTransmissionByteArrayInputStream.available() == 0) ? END_PACKET : MIDDLE_PACKET;
                numberOfBytesToGet = remainingSegmentBytes;

            } else if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH + CRC_FIELD_LENGTH == mMaxTransmissionSize) {
                isPacketDataLengthFieldPresent = false;
                isSegmentStart = (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0);
                isSegmentEnd = true;
                packetPosition = (mTransmissionByteArrayInputStream.available() == 0) ? END_PACKET : MIDDLE_PACKET;
                numberOfBytesToGet = remainingSegmentBytes;

            } else if (remainingSegmentBytes + CONTROL_BYTE_FIELD_LENGTH <= mMaxTransmissionSize) {
                // The rest fits with the control byte but not with the CRC. A shorter middle
                // packet with a length field takes all but one byte: with 241 left at 244, it
                // sends 240 now and a one-byte end packet next.
                isPacketDataLengthFieldPresent = true;
                isSegmentStart = (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0);
                isSegmentEnd = false;
                packetPosition = MIDDLE_PACKET;
                numberOfBytesToGet = remainingSegmentBytes - CONTROL_BYTE_FIELD_LENGTH;

            } else {
                // A full middle packet of mMaxTransmissionSize - 1 data bytes.
                isPacketDataLengthFieldPresent = false;
                isSegmentStart = (mCurrentPacketNumber % mNbrOfPacketsPerSegment == 0);
                isSegmentEnd = false;
                packetPosition = MIDDLE_PACKET;
                numberOfBytesToGet = mMaxTransmissionSize - CONTROL_BYTE_FIELD_LENGTH;
            }
        }

        boolean isSegmentMiddle = !isSegmentStart && !isSegmentEnd;

        try {
            byte[] data = getPacketData(mTransmissionSegmentInputStream, numberOfBytesToGet);
            byte[] packet = preparePacket(isPacketDataLengthFieldPresent, isSegmentStart, isSegmentEnd, packetPosition, data, totalDataLength);

            if (!isSegmentEnd) {
                if (packet.length < 220) {
                    STLog.e("Unexpected packet length");
                }
            }
            sendPacket(packet, isSegmentStart, isSegmentMiddle, isSegmentEnd);

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("error during sendNextSegmentPacket(): " + e.getError().toString());

                    // sendPacket handles its own tag errors, so these codes arrive only from
                    // STExceptions raised before it. Within mTimeOutInMs the segment restarts from
                    // its first packet.
                    long deltaInMs = getTimeSinceFirstError();
                    if (deltaInMs < mTimeOutInMs) {
                        restartTransmissionFromFirstSegmentPacket();
                    } else {
                        handleFatalError("Error! Timeout when sending data");
                    }
                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendNextSegmentPacket()");
                    break;
            }
        }
    }

    /**
     * Rewinds the segment stream to its start (ByteArrayInputStream.reset returns to the default
     * mark 0) and the packet counter to the segment's first packet; updateTransmissionProgress
     * then sets PREPARE_PACKET. The test uses <, so with the default 50 at most 49 restarts happen
     * before failure; SEGMENT_OK resets the count.
     */
    private void restartTransmissionFromFirstSegmentPacket() throws InterruptedException {
        mNumberOfTransmissionRetries++;
        if (mNumberOfTransmissionRetries < mNbrOfRetriesInCaseOfError) {
            STLog.w("restartTransmissionFromFirstSegmentPacket");

            if (mTransmissionSegmentInputStream != null) {
                mTransmissionSegmentInputStream.reset();
            }
            mCurrentPacketNumber = mStartSegmentPacketNumber;

            updateTransmissionProgress();

            sleepBetweenSendCmds();

        } else {
            handleFatalError("Error! Max number of retry reached: Transmission failed!");
        }
    }

    /**
     * Reads exactly numberOfBytesToGet bytes or throws INVALID_DATA.
     */
    private byte[] getPacketData(ByteArrayInputStream byteArrayInputStream, int numberOfBytesToGet) throws STException {
        byte[] data = new byte[numberOfBytesToGet];

        int nbrOfBytesRead = byteArrayInputStream.read(data, 0, data.length);
        if (nbrOfBytesRead != numberOfBytesToGet) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }

        return data;
    }

    /**
     * Builds the control byte, an optional length byte, the total length for FIRST_PACKET, and
     * then the data; sendPacket adds the CRC afterwards. For example, a segment-end MIDDLE_PACKET
     * with length field in an odd error-controlled segment gives 0x40 | 0x20 | 0x08 | 0x02 | 0x01
     * = 0x6B.
     */
    private byte[] preparePacket(boolean isPacketDataLengthFieldPresent, boolean isSegmentStart, boolean isSegmentEnd, byte packetPosition, byte[] data, int totalDataLength) throws STException {
        STLog.i("preparePacket");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Construct the packet
        // --------------------
        try {
            // Control Byte
            byte controlByte = (byte) (packetPosition << PACKET_POSITION_OFFSET);

            if (isSegmentStart) {
                controlByte |= SEGMENT_START;
            }

            if (isSegmentEnd) {
                controlByte |= SEGMENT_END;
            }

            if (isPacketDataLengthFieldPresent) {
                controlByte |= PACKET_LENGTH_FIELD_PRESENT;
            }

            if (mCurrentSegmentNumber % 2 == PACKET_BELONGING_TO_A_SEGMENT) {
                controlByte |= PARITY;
            }

            if (mIsErrorControlNeeded) {
                controlByte |= PACKET_BELONGING_TO_A_SEGMENT;
            }

            outputStream.write(controlByte);

            // Packet Length
            if (isPacketDataLengthFieldPresent) {
                // On a segment end, counts the CRC still to be appended. It is written as a single
                // byte, the low eight bits of the int.
                int packetLength = (isSegmentEnd) ? data.length + CRC_FIELD_LENGTH : data.length;
                outputStream.write(packetLength);
            }

            // Total Length
            if (packetPosition == FIRST_PACKET) {
                // Zero is refused because a FIRST_PACKET must announce a real total.
                if (totalDataLength == 0) {
                    throw new STException(STException.STExceptionCode.BAD_PARAMETER);
                }
                byte[] lengthBuffer = Helper.convertIntTo4BytesHexaFormat(totalDataLength);
                outputStream.write(lengthBuffer);
            }

            // Data
            outputStream.write(data);

        } catch (IOException e) {
            e.printStackTrace();
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }

        byte[] packet = outputStream.toByteArray();
        notifyTestPoint(TestPoint.PACKET_PREPARED, packet);

        return packet;
    }

    /**
     * Appends the segment CRC to segment-end packets, checks the size, writes the mailbox and
     * chooses the next state. SEND_PACKET is set before the write, so a failed write left
     * unhandled makes the next loop resend mLastPacket.
     */
    private void sendPacket(byte[] packet, boolean isSegmentStart, boolean isSegmentMiddle, boolean isSegmentEnd) throws InterruptedException {
        try {
            byte controlByte = packet[0];

            // Add the CRC if needed
            // ----------------------
            if (isSegmentEnd) {
                packet = Helper.concatenateByteArrays(packet, mSegmentCrc);
            }

            // Packets with a length field may be shorter than the limit; those without must be
            // exactly the limit. BAD_PARAMETER from either check is fatal through the default
            // case.
            if (packet.length > mMaxTransmissionSize) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);

            } else if (((controlByte & PACKET_LENGTH_FIELD_PRESENT) == 0) && (packet.length != mMaxTransmissionSize)) {
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
            }

            // Send the packet
            // ---------------
            STLog.i("==> Send Packet " + mCurrentPacketNumber + " (" + packet.length + " Bytes) from Segment " + mCurrentSegmentNumber);
            printControlByte(controlByte);
            STLog.i("Data : " + Helper.convertHexByteArrayToString(packet));

            // Stored with its CRC so resendPacket can rewrite it byte for byte.
            mLastPacket = packet;

            setState(State.SEND_PACKET);

            // Write the packet in the Mailbox
            // -------------------------------
            notifyTestPoint(TestPoint.BEFORE_SENDING_PACKET);
            if (isSegmentStart) notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_START);
            if (isSegmentMiddle) notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_MIDDLE);
            if (isSegmentEnd) notifyTestPoint(TestPoint.BEFORE_SENDING_SEGMENT_END);

            saveTimeOfLastNfcCommand();
            writeMailboxMessage(packet.length, packet, mFlag);
            resetTimeOfFirstError();

            if (isSegmentStart) notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_START);
            if (isSegmentMiddle) notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_MIDDLE);
            if (isSegmentEnd) notifyTestPoint(TestPoint.AFTER_SENDING_SEGMENT_END);

            // Counts only successful writes; the segment-start test in sendNextSegmentPacket
            // depends on it.
            mCurrentPacketNumber += 1;

            // After a segment end the sender waits for the receiver's verdict; other packets go
            // straight on.
            if (isSegmentEnd) {
                setState(State.WAIT_FOR_ACK);
                sleepBetweenSendCmds();

            } else {
                updateTransmissionProgress();
            }

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                    STLog.w("error during sendPacket: TAG_NOT_IN_THE_FIELD");
                    long deltaInMs = getTimeSinceFirstError();

                    // Within the timeout, error control restarts the segment; without it the state
                    // stays SEND_PACKET and the next loop resends the packet.
                    if (deltaInMs < mTimeOutInMs) {
                        // Restart from the first packet of the segment
                        if (mIsErrorControlNeeded) {
                            restartTransmissionFromFirstSegmentPacket();
                        }

                    } else {
                        handleFatalError("Error! Timeout when sending data");
                    }
                    break;

                // The state stays SEND_PACKET, so the packet is resent on the next loop. If the
                // mailbox still holds a host message, it is reset first and the error clock
                // restarts.
                case CMD_FAILED:
                    STLog.w("error during sendPacket: CMD_FAILED");

                    // Reset the Mailbox if it still contains a message from the host
                    try {
                        byte mbCtrlDynRegisterValue = readDynamicRegister(ST25DVTag.MB_CTRL_DYN, mFlag); // MB_CTRL_Dyn register

                        if (hasHostPutMsg(mbCtrlDynRegisterValue)) {
                            STLog.e("The mailbox contains some non expected data from the host. Reset it");
                            saveTimeOfLastNfcCommand();
                            mST25DVTag.resetMailbox();
                            mTimeOfFirstError = 0;
                        }

                    } catch (STException statusReadException) {
                        statusReadException.printStackTrace();
                        STLog.e("sendPacket: Failed to read Mailbox status!");
                    }

                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in sendPacket()");
                    break;
            }
        }
    }

    /**
     * Rewrites the stored packet unchanged and then continues as sendPacket does after a
     * successful write. The segment-end flag is read back from the stored control byte.
     */
    private void resendPacket() throws InterruptedException {
        if (mLastPacket == null) {
            handleFatalError("Error! mLastPacket is null!");
            return;
        }

        try {
            notifyTestPoint(TestPoint.BEFORE_RESENDING_PACKET);
            STLog.i("==> Send Packet " + mCurrentPacketNumber + " (resend)");
            saveTimeOfLastNfcCommand();
            writeMailboxMessage(mLastPacket.length, mLastPacket, mFlag);
            resetTimeOfFirstError();
            mCurrentPacketNumber += 1;
            boolean isSegmentEnd = (mLastPacket[0] & SEGMENT_END) == SEGMENT_END;

            if (isSegmentEnd) {
                setState(State.WAIT_FOR_ACK);
                sleepBetweenSendCmds();
            } else {
                updateTransmissionProgress();
            }

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                case CMD_FAILED:
                    STLog.w("Error in resendPacket: " + e.getError().toString());

                    long deltaInMs = getTimeSinceFirstError();
                    // Without error control, nothing changes on a recoverable failure, so
                    // SEND_PACKET repeats this resend until the timeout.
                    if (deltaInMs < mTimeOutInMs) {

                        if (mIsErrorControlNeeded) {
                            restartTransmissionFromFirstSegmentPacket();
                        }
                    } else {
                        handleFatalError("Error! Timeout when sending data");
                    }

                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in resendPacket()");
                    break;
            }
        }
    }

    /**
     * Polls MB_CTRL_DYN for a host message and, when one is present, reads it as the acknowledge.
     * Otherwise the error clock decides: after more than 1000 ms with the restart flag clear, the
     * segment restarts; beyond mTimeOutInMs, the transfer fails.
     */
    private void waitForAcknowledge() {
        try {
            STLog.i("waitForAcknowledge");

            notifyTestPoint(TestPoint.BEFORE_READING_ACK);

            byte mbCtrlDynRegisterValue = readDynamicRegister(ST25DVTag.MB_CTRL_DYN, mFlag); // MB_CTRL_Dyn register

            long deltaInMs;
            if (!hasHostPutMsg(mbCtrlDynRegisterValue)) {
                // We don't have data from the MCU
                // No need to throw exception

                deltaInMs = getTimeSinceFirstError();

                // The restart ends in updateTransmissionProgress, which sets PREPARE_PACKET, so
                // the segment is rewritten from its first packet.
                if (!mRestartedFromFirstSegmentPacket && (deltaInMs > 1000)) {
                    restartTransmissionFromFirstSegmentPacket();
                }

                if (deltaInMs > mTimeOutInMs) {
                    handleFatalError("Error! Timeout when waiting MCU acknowledge");
                }
                return;
            }

            // Cleared both before and after the read so neither the poll nor the read leaves a
            // running error clock.
            resetTimeOfFirstError();
            saveTimeOfLastNfcCommand();
            byte[] receivedData = readMailboxMessage(0, 0, mFlag);
            notifyTestPoint(TestPoint.AFTER_READING_ACK);
            resetTimeOfFirstError();

            // Needs the RF status byte plus at least one acknowledge byte.
            if (receivedData.length < 2) {
                handleFatalError("Invalid acknowledge length!");

            } else {
                byte rfStatusByte = receivedData[0];

                byte[] ackData = new byte[receivedData.length - 1];
                System.arraycopy(receivedData, 1, ackData, 0, ackData.length);

                // A nonzero status byte means the mailbox read reported a failure.
                if (rfStatusByte == 0) {
                    processAcknowledgeResponse(ackData);
                } else {
                    handleFatalError("Error! RF Cmd failed");
                }
            }

        } catch (STException e) {
            switch (e.getError()) {
                case TAG_NOT_IN_THE_FIELD:
                case RFREADER_NO_RESPONSE:
                    STLog.w("Error in waitForAcknowledge: TAG_NOT_IN_THE_FIELD");
                    break;

                case CMD_FAILED:
                    STLog.w("Error in waitForAcknowledge: CMD_FAILED");
                    break;

                default:
                    e.printStackTrace();
                    handleFatalError("Fatal error in waitForAcknowledge()");
                    break;
            }

            long deltaInMs = getTimeSinceFirstError();
            if (deltaInMs > mTimeOutInMs) {
                handleFatalError("Error! Timeout when waiting MCU acknowledge");
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            handleFatalError("Sleep interrupted!");
        }
    }

    /**
     * ackData[0] decides the outcome. SEGMENT_OK nulls the segment stream so the next step cuts a
     * new segment, clears the retry count, and flips the parity through mCurrentSegmentNumber.
     * SEGMENT_ERROR rewinds the segment, and any other value fails the transfer.
     */
    private void processAcknowledgeResponse(byte[] ackData) throws InterruptedException {
        if (ackData != null) {
            STLog.i("processAcknowledgeResponse. ackData received (" + ackData.length + " Bytes): " + Helper.convertHexByteArrayToString(ackData));

            byte cmdStatus = ackData[0];

            switch (cmdStatus) {
                case SEGMENT_OK:
                    STLog.i("SEGMENT_OK");
                    mTransmissionSegmentInputStream = null; // Will trigger a new segment creation

                    mNumberOfTransmissionRetries = 0; // Number of transmission retries in case of errors
                    mCurrentSegmentNumber += 1;
                    updateTransmissionProgress();
                    break;

                case SEGMENT_ERROR:
                    STLog.e("SEGMENT_ERROR!");

                    restartTransmissionFromFirstSegmentPacket();
                    break;

                default:
                    handleFatalError(String.format("Error! cmdStatus = 0x%x", cmdStatus));
                    break;
            }

        } else {
            handleFatalError("Error! ackData is null!");
        }
    }




    /**
     * Returns the second byte of the two-byte response; any other length gives CMD_FAILED, which
     * callers treat as a retryable tag error.
     */
    public byte readDynamicRegister(int config, byte flags) throws STException {
        saveTimeOfLastNfcCommand();
        byte[] response = readDynConfig(config, flags);

        if ((response == null) || (response.length != 2)) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        byte mbCtrlDynRegisterValue = response[1];

        // Only MB_CTRL_DYN values are logged.
        if (config == ST25DVTag.MB_CTRL_DYN) { // MB_CTRL_Dyn register
            printMBControlDynRegister(mbCtrlDynRegisterValue);
        }

        return mbCtrlDynRegisterValue;
    }

    /**
     * Logging only.
     */
    private void printMBControlDynRegister(byte mbCtrlDynRegisterValue) {
        STLog.i("MB_CTRL_Dyn:");

        if ((mbCtrlDynRegisterValue & ST25DVTag.MB_CTRL_DYN_MB_EN) == ST25DVTag.MB_CTRL_DYN_MB_EN) {
            STLog.i("MB_EN");
        }
        if ((mbCtrlDynRegisterValue & ST25DVTag.MB_CTRL_DYN_HOST_PUT_MSG) == ST25DVTag.MB_CTRL_DYN_HOST_PUT_MSG) {
            STLog.i("HOST_PUT_MSG");
        }
        if ((mbCtrlDynRegisterValue & ST25DVTag.MB_CTRL_DYN_RF_PUT_MSG) == ST25DVTag.MB_CTRL_DYN_RF_PUT_MSG) {
            STLog.i("RF_PUT_MSG");
        }
        if ((mbCtrlDynRegisterValue & ST25DVTag.MB_CTRL_DYN_HOST_MISS_MSG) == ST25DVTag.MB_CTRL_DYN_HOST_MISS_MSG) {
            STLog.i("HOST_MISS_MSG");
        }
        if ((mbCtrlDynRegisterValue & ST25DVTag.MB_CTRL_DYN_RF_MISS_MSG) == ST25DVTag.MB_CTRL_DYN_RF_MISS_MSG) {
            STLog.i("RF_MISS_MSG");
        }
        if ((mbCtrlDynRegisterValue & 0x40) == 0x40) {
            STLog.i("HOST_CURRENT_MSG");
        }
        if ((mbCtrlDynRegisterValue & 0x80) == 0x80) {
            STLog.i("RF_CURRENT_MSG");
        }
    }

    /**
     * Logging only; decodes the same fields as receiveNextPacket.
     */
    private void printControlByte(byte controlByte) {
        if ((controlByte & PACKET_LENGTH_FIELD_PRESENT) == PACKET_LENGTH_FIELD_PRESENT) {
            STLog.i("DataLengthField Present");
        }

        if ((controlByte & SEGMENT_END) == SEGMENT_END) {
            STLog.i("Segment End");
        }

        if ((controlByte & SEGMENT_START) == SEGMENT_START) {
            STLog.i("Segment Start");
        }

        int packetPosition = (controlByte & 0xC) >> PACKET_POSITION_OFFSET;
        switch (packetPosition) {
            case SINGLE_PACKET:
                STLog.i("Single Packet");
                break;

            case FIRST_PACKET:
                STLog.i("First Packet. TotalLengthField Present");
                break;

            case MIDDLE_PACKET:
                STLog.i("Middle Packet");
                break;

            case END_PACKET:
                STLog.i("End Packet");
                break;

            default:
                STLog.i("Invalid position!");
                break;
        }

        if ((controlByte & 0xC) == 0x2) {
            STLog.i("Retransmission");
        }
    }

    /**
     * Bit tests on an MB_CTRL_DYN value, using masks defined by ST25DVTag.
     */
    private static boolean isMailboxEnabled(byte mbCtrlDynValue) {
        return (mbCtrlDynValue & ST25DVTag.MB_CTRL_DYN_MB_EN) == ST25DVTag.MB_CTRL_DYN_MB_EN;
    }

    private static boolean hasHostPutMsg(byte mbCtrlDynValue) {
        return (mbCtrlDynValue & ST25DVTag.MB_CTRL_DYN_HOST_PUT_MSG) == ST25DVTag.MB_CTRL_DYN_HOST_PUT_MSG;
    }

    private static boolean hasRFPutMsg(byte mbCtrlDynValue) {
        return (mbCtrlDynValue & ST25DVTag.MB_CTRL_DYN_RF_PUT_MSG) == ST25DVTag.MB_CTRL_DYN_RF_PUT_MSG;
    }

    /**
     * Set by the constructor and setTag; all tag commands go through it.
     */
    private ST25DVTag mST25DVTag;

    // Test hook
    public int getCurrentPacketNumber() {
        // Lets a hook see how many packets have been written or read so far.
        return mCurrentPacketNumber;
    }

    public void setFtmProtocolHook(FtmProtocolHook ftmProtocolHook) {
        mFtmProtocolHook = ftmProtocolHook;
    }

    /**
     * Hook exceptions propagate to the caller, so a test can inject tag errors at a chosen point.
     */
    private void notifyTestPoint(TestPoint state) throws STException {
        if (mFtmProtocolHook != null) {
            mFtmProtocolHook.ftmProtocolHook(state, null);
        }
    }

    private void notifyTestPoint(TestPoint state, byte[] arg) throws STException {
        if (mFtmProtocolHook != null) {
            mFtmProtocolHook.ftmProtocolHook(state, arg);
        }
    }

    /**
     * To catch the fast and the regular mode
     *
     * @param mbAddress the address of the first byte to read
     * @param size      the size
     * @param flags     the flags
     * @return the byte array of the response data
     * @throws STException
     */
    private byte[] readMailboxMessage(int mbAddress, int size, byte flags) throws STException {
        // Every caller in this class passes offset 0 and size 0 to read the whole message.
        return mUseFastCommands
                ? mST25DVTag.fastReadMailboxMessage(mbAddress, size, flags)
                : mST25DVTag.readMailboxMessage(mbAddress, size, flags);
    }

    /**
     * To catch the fast and the regular mode
     *
     * @param size
     * @param buffer
     * @param flags
     * @return the status returned by the tag
     * @throws STException
     */
    private byte writeMailboxMessage(int size, byte[] buffer, byte flags) throws STException {
        // Returns the tag status byte, which callers here discard; failures arrive as STException.
        return mUseFastCommands
                ? mST25DVTag.fastWriteMailboxMessage(size, buffer, flags)
                : mST25DVTag.writeMailboxMessage(size, buffer, flags);
    }

    /**
     * To catch the fast and the regular mode
     *
     * @param configId
     * @param flags
     * @return the response of the tag
     * @throws STException
     */
    private byte[] readDynConfig(int configId, byte flags) throws STException {
        return mUseFastCommands
                ? mST25DVTag.fastReadDynConfig(configId, flags)
                : mST25DVTag.readDynConfig(configId, flags);
    }

    // Test hook
    public interface FtmProtocolHook {
        /**
         * May throw STException to simulate a failure at the given TestPoint.
         */
        public void ftmProtocolHook(TestPoint state, byte[] arg) throws STException;
    }

}
