// holds the Windows-1251 bytes of a text for reading one at a time
public class Cp1251ByteReader{
  ByteConverter decoder=new ByteConverter();
  String charsetName = "Windows-1251";
  static byte data[];
  byte lastByte;

  public boolean loadText(String text) {
		data = decoder.encode(text, charsetName);
    return true;
  }

    // unsigned value of the byte at index
    public int byteAt(int index) throws ArrayIndexOutOfBoundsException {
      lastByte = data[index];
      // Java bytes are signed; adding 256 maps -128..-1 onto 128..255.
      return lastByte>=0 ? lastByte : lastByte+256;
    }
 }
