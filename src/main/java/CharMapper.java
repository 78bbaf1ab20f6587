public final class CharMapper extends FontManager {
    public static final void initialize() {
	charCount = 2;
	charSpacing = new byte[] { 1, 1 };
	unusedBytes = new byte[] { 1, 1 };
	charMap = new char[] { 'z', 'z' };
	new CharMapper();
	final FontData fontData = FontManager.getOrLoadFont("fonts.obj", "fonts.png");
	FontManager.acquireFont(fontData);
	setFont(fontData);
    }
    private CharMapper() {
	CharMapper.charMapper = this;
    }
    public final int charIndex(final char c, final int i) {
	final char c2 = c;
	int index;
	if ((index = ((c2 >= 'A' && c2 <= 'Z') ? (c2 + '\u0001' - 65) : ((c2 >= 'a' && c2 <= 'z') ? (c2 + '\u001b' - 97) : ((c2 >= 'А' && c2 <= 'Е') ? (c2 + '5' - 1040) : ((c2 == 'Ё') ? 59 : ((c2 >= 'Ж' && c2 <= 'Я') ? (c2 + '<' - 1046) : ((c2 >= 'а' && c2 <= 'е') ? (c2 + 'V' - 1072) : ((c2 == 'ё') ? 92 : ((c2 >= 'ж' && c2 <= 'я') ? (c2 + ']' - 1078) : ((c2 >= '0' && c2 <= '9') ? (c2 + 'w' - 48) : ((c2 >= '!' && c2 <= '/') ? (c2 + '\u0081' - 33) : ((c2 >= ':' && c2 <= '@') ? (c2 + '\u0090' - 58) : ((c2 >= '[' && c2 <= '`') ? (c2 + '\u0097' - 91) : ((c2 >= '{' && c2 <= '~') ? (c2 + '\u009d' - 123) : ((c2 == '№') ? 161 : -1))))))))))))))) != -1) {
	    index = 1000 * (i + 1) + index;
	}
	return index;
    }
}
