/*
 * Turns a string into Windows-1251 bytes through ByteConverter and gives unsigned access to single
 * bytes by position. The constructor stores the encoded array in chunks once per character of the
 * string and sets length to that character count. byteAt treats chunks as one sequence laid end to
 * end and caches the bounds of the last chunk it found, so later reads inside that chunk skip the
 * search.
 */
import java.io.IOException;
import java.util.Vector;

/*
*  EncodedText
*
*  Текст, перекодированный в байты, с побайтовым доступом
* 
*/

public class EncodedText {
    int length = 0;
   	Vector chunks = new Vector();
    int chunkStart, chunkEnd;
    byte[] currentChunk;
    String charset = "Windows-1251"; // кодировка, в которую перекодируется текст

    public EncodedText(String s) throws IOException {
        int i = 0;
        byte[] buf = new ByteConverter().encode(s, charset);
        for (i = 0; i < s.length(); i++) {
            chunks.addElement(buf);
        }
        length = i;
    }

    public int length() {
        return length;
    }

//
// Метод для извлечения отдельного байта с определённой позиции (0..255)
// 
    public int byteAt(int pos) throws ArrayIndexOutOfBoundsException {
        byte b = 0;
        if (pos < chunkStart || pos >= chunkEnd || currentChunk == null) { // ищем чанк, содержащий pos
            currentChunk = null;
            chunkStart = 0;
            for (int i = 0; i < chunks.size(); i++) {
                byte[] chunk = (byte[]) chunks.elementAt(i);
                if (pos >= chunkStart && pos < chunkStart + chunk.length) {
                    currentChunk = chunk;
                    chunkEnd = chunkStart + currentChunk.length; // запоминаем границы найденного чанка
                    if (chunkEnd > length) {
                        chunkEnd = length;
                    }
                    break;
                }
                chunkStart += chunk.length;
            }
        }
        b = currentChunk[pos - chunkStart];
        // Negative Java bytes are shifted into 0..255, so -1 gives 255 and 127 stays 127.
        return b >= 0 ? b : b + 256;
    }

}
