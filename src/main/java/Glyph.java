/**
 * A rectangle: a glyph's cell in its sheet, or a clip area.
 */
public final class Glyph {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Values are stored as given; a zero or negative size is not checked.
	 */
	public Glyph(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
