import java.io.UnsupportedEncodingException;

/**
 * Converts between strings and their bytes in a named charset, and percent-encodes a string's
 * bytes for a URL query. An unknown charset falls back to the platform's default.
 */
public class ByteConverter {

	/**
	 * The string's bytes in the charset, one byte a glyph for Windows-1251.
	 */
	public byte[] encode(String text, String charset) {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException ex) {
			return text.getBytes();
		}
	}

	/**
	 * The bytes decoded from the charset.
	 */
	public String decode(byte[] data, String charset) {
		try {
			return new String(data, charset);
		} catch (UnsupportedEncodingException ex) {
			return new String(data);
		}
	}

	/**
	 * The string's bytes in the charset, percent-encoded for a URL query: letters, digits and
	 * "-_.~" stay, every other byte becomes %XX.
	 */
	public String urlEncode(String text, String charset) {
		byte[] data = encode(text, charset);
		StringBuffer result = new StringBuffer(data.length * 3);
		String hex = "0123456789ABCDEF";

		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				result.append((char) b);
			} else {
				result.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
			}
		}
		return result.toString();
	}
}
