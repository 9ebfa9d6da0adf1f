/*
 * Wraps one MIDP RecordStore that holds one string per record ID. The constructor opens the store,
 * creating it if it does not exist; readRecord and writeRecord convert between strings and
 * writeUTF bytes, and close releases the store. Each failure is reported as null, 0 or false
 * rather than as an exception. Once store is null, after a failed open or a close, every method
 * returns those values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Класс для низкоуровнего доступа к хранилищу записей RecordStore
class RecordStorage {
    private static String keyPrefix = "C";
    // Начальный размер записи
    private static int recordSize = 5000;

    private RecordStore store = null;

    // Открывает или создаёт хранилище записей с заданным именем
    public RecordStorage(String key) {
        // The subclass catches must come before RecordStoreException, as Java requires, and all
        // three leave store null.
        try {
            store = null;
            store = RecordStore.openRecordStore(key, true);
        } catch (RecordStoreFullException e) {
            store = null;
        } catch (RecordStoreNotOpenException e) {
            store = null;
        } catch (RecordStoreException e) {
            store = null;
        }
    }

    // Возвращает количество записей в хранилище
    public int getRecordCount() {
        if (store != null) {
            try {
                // An error also returns 0, so it cannot be told apart from an empty or closed
                // store.
                return store.getNumRecords();
            } catch (RecordStoreNotOpenException e) {
                return 0;
            } catch (RecordStoreException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // Считывает запись с ключом key из хранилища
    public String readRecord(int key) {
        if (store != null) {
            try {
                // An unknown ID throws InvalidRecordIDException, a RecordStoreException, so it
                // also yields null. RMS record IDs start at 1.
                byte[] data = store.getRecord(key);
                // The 5000-byte length only caps the view; a shorter record exposes just its own
                // bytes.
                ByteArrayInputStream bis = new ByteArrayInputStream(data, 0,
                        recordSize);
                DataInputStream dis = new DataInputStream(bis);
                // readUTF reads the 2-byte length and decodes exactly that many bytes, so the zero
                // padding is never part of the result.
                final String line = dis.readUTF();

                if (line.length() < recordSize) {
                    dis.skip(recordSize - line.length());
                }
                return line;
            } catch (IOException e) {
                return null;
            } catch (RecordStoreException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    // Записывает строку data в запись с ключом key (или добавляет новую)
    public boolean writeRecord(int key, String data) {
        if (store != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
                dos.writeUTF(data);
                // writeUTF emits a 2-byte length and then the string. Padding counts characters,
                // so it always adds 2 zero bytes. ASCII "abc" becomes a 7-byte record. The static
                // recordSize stays the read limit.
                int paddedLength = data.length() + 2;

                if (data.length() < paddedLength) {
                    for (int i = data.length(); i < paddedLength; i++) {
                        dos.writeByte(0);
                    }
                }
                // setRecord replaces an existing record; an ID that does not exist throws
                // InvalidRecordIDException, which is handled below.
                store.setRecord(key, bos.toByteArray(), 0,
                        bos.toByteArray().length);
            } catch (IOException e) {
                return false;
            } catch (InvalidRecordIDException e) {
                try {
                    // addRecord stores the bytes under the store's next free ID, which need not
                    // equal key; that ID is not returned, and the method still reports true.
                    store.addRecord(bos.toByteArray(), 0,
                            bos.toByteArray().length);
                } catch (RecordStoreException ex) {
                    return false;
                }
            } catch (RecordStoreException e) {
                // This catch must follow the InvalidRecordIDException catch, because that
                // exception is a subclass of this one.
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }

    // Закрывает хранилище
    public boolean close() {
        if (store != null) {
            try {
                store.closeRecordStore();
                // store is cleared only when closing succeeds, so a second close returns false.
                store = null;
                return true;
            } catch (RecordStoreException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
