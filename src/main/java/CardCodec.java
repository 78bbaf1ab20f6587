/*
 * Helpers shared by the loaders: little-endian int and short reads over a DataInputStream,
 * single-byte text decoding, classpath resource opening, and small int array routines. Some of the
 * arrays are lists that end at a sentinel value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CardCodec {
    /**
     * Reads a little-endian length, then one byte per character; bytes 192–255 become
     * U+0410–U+044F by adding 848, a few other bytes get fixed characters, and the rest keep their
     * value.
     */
    static final String readString(final DataInputStream dis) throws IOException {
	final int length;
	final char[] c = new char[length = readInt(dis)];
	for (int i = 0; i != length; i++) {
	    int b;
	    c[i] = (char)(((b = dis.read()) >= 192 && b <= 255) ? (848 + b) : (b == 168 ? 1045 : (b == 184 ? 1077 : (b == 185 ? 8470 : b))));
	}
	return new String(c);
    }
    static final int readInt(final DataInputStream dis) throws IOException {
	int value;
	// Reverses the byte order of the big-endian read, so the bytes 01 00 00 00 give 1.
	return ((value = dis.readInt()) & 0xFF) << 24 | (value >> 8 & 0xFF) << 16 | (value >> 16 & 0xFF) << 8 | (value >>> 24);
    }
    static final short readShort(final DataInputStream dis) throws IOException {
	short value;
	return (short)(((value = dis.readShort()) & 0xFF) << 8 | (value >> 8 & 0xFF));
    }
    /**
     * Adds a leading slash so the name resolves from the classpath root; returns null when the
     * resource is missing or the lookup throws.
     */
    public static final DataInputStream openResource(String s) {
	DataInputStream dis;
	try {
	    InputStream is;
	    if (s.charAt(0) != '/') {
		s = '/' + s;
	    }
	    if ((is = Class.forName("java.lang.Object").getResourceAsStream(s)) == null) {
		return null;
	    }
	    dis = new DataInputStream(is);
	} catch (Exception e) {
	    return null;
	}
	return dis;
    }
    public static final int clamp(int value, final int min, final int max) {
	int result = value;
	if (result > max) {
	    result = max;
	}
	if (result < min) {
	    value = min;
	} else {
	    value = result;
	}
	return value;
    }
    static final int toUnsigned(final byte b) {
	int i = b;
	if (b < 0) {
	    i += 256;
	}
	return i;
    }
    /**
     * Zeroes the whole array, then writes data big-endian into its first four bytes; the array
     * needs at least four.
     */
    public static final void writeInt(int data, final byte[] array) {
	for (int i = 0, length = array.length; i < length; array[i] = 0, i++) {
	    /* empty */
	}
	for (int i = 0; i < 4; array[i] = (byte)(data >>> (3 - i << 3)), i++) {
	    /* empty */
	}
    }
    /**
     * Reads big-endian, unlike readShort.
     */
    static final short readShortAt(final byte[] data, final int pos) {
	short s = 0;
	for (int i = 0; i < 2; i++) {
	    s = (short)(s + ((data[i + pos] & 0xFF) << (1 - i << 3)));
	}
	return s;
    }
    public static final boolean inRect(final int x, final int y, final int width, final int height, final int testX, final int testY) {
	// The right and bottom edges count as inside, so x 0 with width 10 accepts testX 10.
	if (testX < x || testX > x + width || testY < y || testY > y + height) {
	    return false;
	}
	return true;
    }
    public static final String replaceTabs(final String value, final char tab, final String newString) {
	final StringBuffer sb = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    final char ch;
	    if ((ch = value.charAt(i)) == '\t') {
		sb.append(newString);
	    } else {
		sb.append(ch);
	    }
	}
	return sb.toString();
    }
    /**
     * Returns fewer than array.length bytes only when the stream ends first.
     */
    public static final int readFully(final byte[] array, final InputStream in) throws IOException {
	int bytesRead = 0;
	int read;
	do {
	    read = in.read(array, bytesRead, array.length - bytesRead);
	    if (read > -1) {
		bytesRead += read;
	    }
	} while (read > -1 && bytesRead < array.length);
	return bytesRead;
    }
    public static final int indexOf(final int[] array, final int value) {
	for (int i = 0; i < array.length; i++) {
	    if (array[i] == value) {
		return i;
	    }
	}
	return -1;
    }
    public static final boolean contains(final int[] array, final int value) {
	if (indexOf(array, value) > -1) {
	    return true;
	}
	return false;
    }
    public static final int replace(final int[] array, final int newValue, final int value) {
	final int index;
	if ((index = indexOf(array, value)) > -1) {
	    array[index] = newValue;
	}
	return index;
    }
    /**
     * Removes the entry at index from a list that ends at the first occurrence of value. Example:
     * [5, 6, 7, −1, −1], index 0, value −1 shifts 6 and 7 left and fills the freed slot to give
     * [6, 7, −1, −1, −1].
     */
    public static final void remove(final int[] array, final int index, final int value) {
	if (index < array.length - 1) {
	    int end;
	    if ((end = indexOf(array, value)) < 0) {
		end = array.length;
	    }
	    final int moved = end - (index + 1);
	    System.arraycopy(array, index + 1, array, index, moved);
	    int fillEnd;
	    if ((fillEnd = indexOf(array, value)) < 0) {
		fillEnd = array.length;
	    }
	    fill(array, value, moved + index, fillEnd);
	} else {
	    array[index] = value;
	}
    }
    private static void fill(final int[] array, final int value, final int from, final int to) {
	for (int i = from; i < to; i++) {
	    array[i] = value;
	}
    }
    public static final void fillAll(final int[] array, final int value) {
	fill(array, value, 0, array.length);
    }
    /**
     * Every byte above 127 is shifted up by 848, except 168 and 184, which map to Ё and ё.
     */
    public static String decodeString(final byte[] bytes, final int offset, final int length) {
	final char[] chars = new char[length];
	for (int i = offset, i2 = 0; i < offset + length; i++, i2++) {
	    final int ba = bytes[i] & 0xFF;
	    char c = (char)ba;
	    if (ba > 127) {
		c += 848;
	    }
	    if (ba == 168) {
		c = '\u0401';
	    }
	    if (ba == 184) {
		c = '\u0451';
	    }
	    chars[i2] = c;
	}
	return new String(chars);
    }
}
