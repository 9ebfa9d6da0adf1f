// reads the bytes of a resource decoded as Windows-1251
public class Cp1251ByteReader{
  ByteConverter decoder=new ByteConverter();
  String charsetName = "Windows-1251";
  static byte data[];
  byte lastByte;

  public boolean loadResource(String inputFile) {
    data=null;
		data = decoder.convertBytes(inputFile, charsetName);
    return true;
  }

    // unsigned value of the byte at index
    public int byteAt(int index) throws ArrayIndexOutOfBoundsException {
      lastByte = data[index];
      // Java bytes are signed; adding 256 maps -128..-1 onto 128..255.
      return lastByte>=0 ? lastByte : lastByte+256;
    }
 }
