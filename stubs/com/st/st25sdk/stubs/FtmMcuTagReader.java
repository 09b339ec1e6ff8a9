/*
 * STAND-IN for a reader with an ST25DV-type tag in its field and a microcontroller wired to the
 * tag's host side; it is not a real reader, tag or microcontroller. After each RF frame the
 * microcontroller takes the message the RF side put in the mailbox and decodes it as a fast
 * transfer packet (FtmProtocol): control byte, packet length when bit 6 is set, total length
 * (4 bytes, MSB first) in a first packet, data. With error control (bit 0) it gathers a segment,
 * from its start packet to its end packet, checks its CRC (Crc.computeCrc, the last 4 bytes) and
 * its parity (bit 1), and puts SEGMENT_OK (0x80) or SEGMENT_ERROR (0x81) back. A complete
 * transfer is kept in mReceived and, when mAnswers is set, answered with its data reversed;
 * startTransfer sends data of its own. It sends packets of up to 256 bytes (with error control,
 * in segments of SEGMENT_LENGTH bytes and their CRC), puts each one once the RF side has read the
 * previous one, waits for the acknowledgement of each segment and sends it again on SEGMENT_ERROR.
 */
package com.st.st25sdk.stubs;

import com.st.st25sdk.Crc;
import com.st.st25sdk.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FtmMcuTagReader extends ST25DVTypeTagReader {

    private static final int ERROR_CONTROL = 0x01;
    private static final int PARITY = 0x02;
    private static final int SEGMENT_START = 0x10;
    private static final int SEGMENT_END = 0x20;
    private static final int LENGTH_PRESENT = 0x40;
    private static final int SINGLE_PACKET = 0;
    private static final int FIRST_PACKET = 1;
    private static final int MIDDLE_PACKET = 2;
    private static final int END_PACKET = 3;
    private static final byte SEGMENT_OK = (byte) 0x80;
    private static final byte SEGMENT_ERROR = (byte) 0x81;
    private static final int SEGMENT_LENGTH = 400;

    public boolean mAnswers = true;
    public byte[] mReceived;

    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mSegment = new ByteArrayOutputStream();
    private int mTotalLength;
    private int mSegmentNumber;

    private final List<byte[]> mToSend = new ArrayList<>();
    private final List<byte[]> mSegmentSent = new ArrayList<>();
    private boolean mWaitingForAck;

    public FtmMcuTagReader(byte[] uid, int nbrOfBlocks) {
        super(uid, nbrOfBlocks);
    }

    public synchronized void startTransfer(byte[] data, boolean errorControl) {
        cut(data, errorControl);
        putNextPacket();
    }

    @Override
    protected synchronized void afterRfFrame() {
        byte[] message = hostReadMessage();
        if (message != null) {
            receive(message);
        }
        putNextPacket();
    }

    private void putNextPacket() {
        if (mWaitingForAck || mToSend.isEmpty() || !hostPutMessage(mToSend.get(0))) {
            return;
        }
        byte[] packet = mToSend.remove(0);
        if ((packet[0] & SEGMENT_START) != 0) {
            mSegmentSent.clear();
        }
        mSegmentSent.add(packet);
        mWaitingForAck = (packet[0] & (ERROR_CONTROL | SEGMENT_END)) == (ERROR_CONTROL | SEGMENT_END);
    }

    private void receive(byte[] message) {
        if (mWaitingForAck) {
            // The RF side's acknowledgement of the segment sent last
            mWaitingForAck = false;
            if (message[0] == SEGMENT_ERROR) {
                mToSend.addAll(0, mSegmentSent);
            }
            return;
        }
        int control = message[0];
        int position = (control >> 2) & 0x3;
        int start = ((control & LENGTH_PRESENT) != 0) ? 2 : 1;
        if (position == FIRST_PACKET) {
            mTotalLength = Helper.convert4BytesHexaFormatToInt(Arrays.copyOfRange(message, start, start + 4));
            start += 4;
        }
        byte[] data = Arrays.copyOfRange(message, start, message.length);
        if (position == SINGLE_PACKET || position == FIRST_PACKET) {
            mData.reset();
            mSegmentNumber = 0;
        }
        if (position == SINGLE_PACKET) {
            mTotalLength = data.length - (((control & SEGMENT_END) != 0) ? 4 : 0);
        }
        if ((control & ERROR_CONTROL) == 0) {
            mData.write(data, 0, data.length);
        } else {
            if ((control & SEGMENT_START) != 0) {
                mSegment.reset();
            }
            mSegment.write(data, 0, data.length);
            if ((control & SEGMENT_END) == 0) {
                return;
            }
            byte[] segment = mSegment.toByteArray();
            int length = segment.length - 4;
            boolean crcOk = Arrays.equals(crc(Arrays.copyOf(segment, length)), Arrays.copyOfRange(segment, length, segment.length));
            // A segment of the parity already received is a repeat: acknowledged, not kept
            if (crcOk && ((control & PARITY) != 0) == (mSegmentNumber % 2 == 1)) {
                mData.write(segment, 0, length);
                mSegmentNumber++;
            }
            hostPutMessage(new byte[] { crcOk ? SEGMENT_OK : SEGMENT_ERROR });
        }
        if (mData.size() == mTotalLength) {
            mReceived = mData.toByteArray();
            mData.reset();
            if (mAnswers) {
                cut(Helper.reverseByteArray(mReceived), (control & ERROR_CONTROL) != 0);
            }
        }
    }

    /**
     * Queues the packets of data: control byte, packet length, total length in the first of
     * several packets, then the data (and at a segment's end its CRC).
     */
    private void cut(byte[] data, boolean errorControl) {
        int segmentLength = errorControl ? SEGMENT_LENGTH : data.length;
        for (int start = 0; start < data.length; start += segmentLength) {
            byte[] segment = Arrays.copyOfRange(data, start, Math.min(data.length, start + segmentLength));
            int control = 0;
            if (errorControl) {
                control = ERROR_CONTROL | SEGMENT_START | ((start / segmentLength) % 2) * PARITY;
                segment = Helper.concatenateByteArrays(segment, crc(segment));
            }
            for (int pos = 0; pos < segment.length; ) {
                boolean first = (start == 0 && pos == 0);
                int length = Math.min(segment.length - pos, 254 - (first ? 4 : 0));
                boolean segmentEnd = (pos + length == segment.length);
                boolean last = segmentEnd && start + segmentLength >= data.length;
                int position = first ? (last ? SINGLE_PACKET : FIRST_PACKET) : (last ? END_PACKET : MIDDLE_PACKET);
                if (segmentEnd && errorControl) {
                    control |= SEGMENT_END;
                }
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(control | LENGTH_PRESENT | (position << 2));
                packet.write(length);
                if (position == FIRST_PACKET) {
                    packet.write(Helper.convertIntTo4BytesHexaFormat(data.length), 0, 4);
                }
                packet.write(segment, pos, length);
                mToSend.add(packet.toByteArray());
                control &= ~SEGMENT_START;
                pos += length;
            }
        }
    }

    private static byte[] crc(byte[] data) {
        try {
            return Crc.computeCrc(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
