/**
 * Sets up two character sets with spacing 1 and reference character 'z', registers itself as the
 * mapper, and loads and selects the fonts.obj font. charIndex maps Latin, Cyrillic with Ё and ё
 * after Е and е, digits, punctuation and '№' to 1–161, adds 1000 × (charSet + 1), and returns −1
 * for anything else.
 */
public final class CharMapper extends FontManager {
    public static final void initialize() {
	charSetCount = 2;
	charSpacing = new byte[] { 1, 1 };
	lineSpacing = new byte[] { 1, 1 };
	referenceChars = new char[] { 'z', 'z' };
	new CharMapper();
	final FontData fontData = FontManager.getOrLoadFont("fonts.obj", "fonts.png");
	FontManager.acquireFont(fontData);
	setFont(fontData);
    }
    private CharMapper() {
	CharMapper.charMapper = this;
    }
    public final int charIndex(final char c, final int charSet) {
	int index;
	if ((index = ((c >= 'A' && c <= 'Z') ? (c - 'A' + 1) : ((c >= 'a' && c <= 'z') ? (c - 'a' + 27) : ((c >= 'А' && c <= 'Е') ? (c - 'А' + 53) : ((c == 'Ё') ? 59 : ((c >= 'Ж' && c <= 'Я') ? (c - 'Ж' + 60) : ((c >= 'а' && c <= 'е') ? (c - 'а' + 86) : ((c == 'ё') ? 92 : ((c >= 'ж' && c <= 'я') ? (c - 'ж' + 93) : ((c >= '0' && c <= '9') ? (c - '0' + 119) : ((c >= '!' && c <= '/') ? (c - '!' + 129) : ((c >= ':' && c <= '@') ? (c - ':' + 144) : ((c >= '[' && c <= '`') ? (c - '[' + 151) : ((c >= '{' && c <= '~') ? (c - '{' + 157) : ((c == '№') ? 161 : -1))))))))))))))) != -1) {
	    index = 1000 * (charSet + 1) + index;
	}
	return index;
    }
}
