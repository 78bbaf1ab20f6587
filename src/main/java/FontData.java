/*
 * Holds one font's glyph sheet image, its glyph rectangles indexed by character index, and the
 * group and key naming it.
 */
import javax.microedition.lcdui.Image;

public final class FontData {
	public Image image;
	public Glyph[] glyphs;
	public String key;
	public String group;

	public FontData() {

	}

	public FontData(Image sourceImage, Glyph[] glyphArray, String groupName,
			String resourceKey) {
		group = groupName;
		key = resourceKey;
		image = null;
		glyphs = glyphArray;
	}

}
