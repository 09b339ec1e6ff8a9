/*
 * Writes a small NDEF message, a handover carrier record, on the simulated Type 2 tag of the
 * stand-in reader through STType2Tag, reads it back from the tag and prints it.
 */
package com.st.st25sdk.example;

import com.st.st25sdk.command.Iso14443aCommand;
import com.st.st25sdk.ndef.HandoverCarrierRecord;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.stubs.Type2TagReader;
import com.st.st25sdk.type2.STType2Tag;

public class Type2TagExample {

    public static void main(String[] args) throws Exception {
        byte[] uid = { 0x02, 0x5C, 0x11, 0x22, 0x33, 0x44, 0x55 };
        Type2TagReader reader = new Type2TagReader(uid, true);
        new Iso14443aCommand(reader).iso14443aSelectTag(uid);
        STType2Tag tag = new STType2Tag(reader, uid);

        NDEFMsg msg = new NDEFMsg(new HandoverCarrierRecord((byte) 0x02,
                "application/vnd.bluetooth.ep.oob".getBytes(), new byte[] { 0x0E, 0x00, 0x11, 0x22, 0x33 }));
        tag.writeNdefMessage(msg);

        tag.invalidateCache(); // so that the message is read from the tag
        System.out.println("NDEF message read back from the Type 2 tag:");
        System.out.print(tag.readNdefMessage());
    }
}
