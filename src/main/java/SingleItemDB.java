/*
 * Keeps one byte array per named MIDP record store, in record 1. load opens a store without
 * creating it, save creates it if needed and then adds or overwrites the record, and delete drops
 * the store. Failures are swallowed, so load gives null, save gives false and delete does nothing.
 */
import javax.microedition.rms.RecordStore;

// Keeps one item as the single record of a record store named after it
public class SingleItemDB {

    // The stored item, or null where nothing is stored
    public static byte[] load(String name) {
        try {
            // With false a missing store throws, so load answers null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean save(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                // The first record added to a fresh store gets ID 1, which load and the else
                // branch read.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
