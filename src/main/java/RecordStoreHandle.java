import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Класс, работающий с конкретным хранилищем: читать, писать, удалять
 */
class RecordStoreHandle {

    private RecordStore store = null;
    String charset = "Windows-1251";
    ByteConverter codec = new ByteConverter();

    /**
     * Открыть хранилище (или создать, если его нет)
     * @param name - название хранилища
     */
    public RecordStoreHandle(String name){
        try {
            store = null;//сбросить дескриптор на всякий случай
            // true creates the store if it is missing. On any failure store stays null, and
            // readRecord and writeRecord return null or false.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException ex) {
            //ошибка: недостаточно места
            store = null;
        } catch (RecordStoreNotOpenException ex) {
            //ошибка - хранилище не создано
            store = null;
        } catch (RecordStoreException ex) {
            //неверный параметр или что-то еще
            store = null;
        }
    }

    /**
     * Получить запись из хранилища. Преобразовывает из массива байтов в строку
     * @param id - идентификатор записи
     */
    public String readRecord(int id){
        byte[] data = null;
        if(store != null){
            try {
                // Any RecordStoreException, including an unknown id, gives null.
                data = store.getRecord(id);
                if(data != null){
                    //раскодировать
                    return codec.decode(data, charset);
                } else {
                    return null;
                }
            } catch (RecordStoreException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Записать запись в хранилище. Преобразовывает из строки в массив байтов
     * @param id - номер записи; если записи с таким номером нет, добавляется новая
     * @param data - исходные данные
     */
    public boolean writeRecord(int id, String data){
        if(store != null){
            //получить закодированные данные из строки
            byte[] encoded = codec.encode(data, charset);


            //записать в любом случае
            try {
                //попробовать обновить запись в заданном ID
                store.setRecord(id, encoded, 0, encoded.length);
            } catch (InvalidRecordIDException ex) {

                //если номер записи неизвестен, то создать новую
                try {
                    // The store assigns the new record's id, which need not equal id.
                    store.addRecord(encoded, 0, encoded.length);
                } catch (RecordStoreException ex2) {
                    return false;
                }
            } catch (RecordStoreException ex) {
                return false;
            }
            return true;//успешное выполнение
        } else {
            return false;
        }
    }

    /**
     * Закрыть и забыть хранилище
     */
    public boolean close(){
        if(store != null){
            try {
                store.closeRecordStore();
                // store is cleared only after a successful close.
                store = null;
                return true;
            } catch (RecordStoreException ex) {
                return false;
            }
        } else {
            //уже закрыто
            return false;
        }
    }

    /**
     * Получить занятый или свободный размер хранилища
     * @param free - true для свободного места, false для занятого
     * @return размер в байтах
     */
    public int getStoreSize(boolean free){
        int ret = 0;
        try {
            // Returns 0 when the store failed to open, was closed or reports it is not open.
            if(store != null){ ret = free ? store.getSizeAvailable() : store.getSize(); }
        } catch (RecordStoreNotOpenException ex) {}
        return ret;
    }

    /**
     * Стереть хранилище
     * @param name - имя хранилища
     */
    static void deleteStore(String name){
        try {
            // All errors are ignored, including a missing store.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        }
    }

}
