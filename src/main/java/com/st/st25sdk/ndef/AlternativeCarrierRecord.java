/*
 * Builds and parses the payload of an "ac" record: a power state byte with only its low 2 bits
 * kept, a length-prefixed carrier data reference, a count byte, then that many length-prefixed
 * auxiliary references. The parsing constructor reads this layout from the raw payload NDEFRecord
 * read. getPayload writes the same layout back from the fields, so NDEFRecord.serialize emits
 * bytes rebuilt from the fields rather than the bytes that were read.
 */
package com.st.st25sdk.ndef;

import com.st.st25sdk.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Alternative Carrier record ("ac") of a handover message: the carrier power state, a reference to
 * the carrier's record and the references to its auxiliary data records.
 */
public class AlternativeCarrierRecord extends NDEFRecord {

    private byte mCarrierPowerState;
    private byte[] mCarrierDataReference;
    private List<byte[]> mAuxiliaryDataReferences = new ArrayList<byte[]>();

    /**
     * The given list is stored as is, replacing the empty default list.
     */
    public AlternativeCarrierRecord(byte carrierPowerState, byte[] carrierDataReference, List<byte[]> auxiliaryDataReferences) {
        super();
        setTnf((short) 1);
        setType(RTD_ALTERNATIVE_CARRIER);
        setIL(false);
        mCarrierPowerState = carrierPowerState;
        mCarrierDataReference = carrierDataReference;
        mAuxiliaryDataReferences = auxiliaryDataReferences;
        // Called last because setSR asks getPayload, which reads the fields set above; with a null
        // carrier reference getPayload throws and setSR leaves SR cleared.
        setSR();
    }

    public AlternativeCarrierRecord(ByteArrayInputStream inputStream) throws Exception {
        super(inputStream);
        // super.getPayload returns the raw payload stored by NDEFRecord, not the payload this
        // class rebuilds from its fields.
        byte[] payload = super.getPayload();
        ByteArrayInputStream payloadStream = new ByteArrayInputStream(payload);
        mCarrierPowerState = (byte) (Helper.readNextByteOfByteArrayInputStream(payloadStream) & 0x03);
        mCarrierDataReference = readReference(payloadStream);
        int auxiliaryDataReferenceCount = Helper.convertByteToUnsignedInt(Helper.readNextByteOfByteArrayInputStream(payloadStream));
        for (int i = 0; i < auxiliaryDataReferenceCount; i++) {
            mAuxiliaryDataReferences.add(readReference(payloadStream));
        }
        if (DBG_NDEF_RECORD) {
            dbgCheckNdefRecordContent(payload);
        }
    }

    /**
     * Reads a length byte, then that many bytes. A length of 0 gives an empty array, and fewer
     * bytes left than the length throws.
     */
    private static byte[] readReference(ByteArrayInputStream payloadStream) throws Exception {
        int length = Helper.convertByteToUnsignedInt(Helper.readNextByteOfByteArrayInputStream(payloadStream));
        byte[] reference = new byte[length];
        if (payloadStream.read(reference, 0, length) != length) {
            throw new Exception("Invalid ndef data");
        }
        return reference;
    }

    @Override
    public byte[] getPayload() throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // For example, power state 1, a one-byte reference and no auxiliary references give 4
        // bytes: 01, 01, the reference byte, 00.
        outputStream.write(mCarrierPowerState & 0x03);
        outputStream.write(mCarrierDataReference.length);
        outputStream.write(mCarrierDataReference);
        outputStream.write(mAuxiliaryDataReferences.size());
        for (byte[] auxiliaryDataReference : mAuxiliaryDataReferences) {
            outputStream.write(auxiliaryDataReference.length);
            outputStream.write(auxiliaryDataReference);
        }
        return outputStream.toByteArray();
    }

    public String toString() {
        String txt = "Alternative Carrier Record:\n";
        txt += super.toString();
        txt += "- Carrier Power State : " + mCarrierPowerState + "\n";
        txt += "- Carrier Data Reference : " + new String(mCarrierDataReference) + "\n";
        for (byte[] auxiliaryDataReference : mAuxiliaryDataReferences) {
            txt += "- Auxiliary Data Reference : " + new String(auxiliaryDataReference) + "\n";
        }
        return txt;
    }
}
