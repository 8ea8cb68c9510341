/*
 * Converts ints to four big-endian bytes and back, and writes or reads whole records of a named
 * RMS record store, opening and closing the store on every call.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Numbers as bytes, and records of the phone's record stores. */
public final class RecordUtil {
    /** Four bytes, high byte first. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // The lower bytes are masked so their sign does not spread: bytes 0, 0, 1, 0x80 give 384,
        // not -128.
        return b0 << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3 & 0xFF;
    }

    /** Writes record id of the store, making the store and the record when they are missing. */
    public static void setRecord(String store, int id, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                // Record IDs start at 1, so a new store given id 2 gets two copies of data added
                // before setRecord rewrites record 2; an id below 1 makes setRecord throw, which
                // is only printed.
                while (records.getNextRecordID() <= id) {
                    records.addRecord(data, 0, data.length);
                }
                records.setRecord(id, data, 0, data.length);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** The record's bytes; four zero bytes while the store or the record does not exist. */
    public static byte[] readRecord(String store, int id) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                return records.getRecord(id);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return new byte[4];
        }
    }
}
