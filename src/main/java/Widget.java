/**
 * init sets up the character mapper, loads the interface font group and acquires its font; clear
 * releases both fonts and drops the mapper, so clear must follow init.
 */
public class Widget
{
    protected static FontData fontData;
    public Widget()
    {
        /* empty */
    }
    public static final void init()
    {
        CharMapper.initialize();
        FontManager.loadFontGroup("interface.obj");
        FontManager.acquireFont(fontData = FontManager.getFont("interface.obj","interface.png"));
    }
    public static final void clear()
    {
        FontManager.releaseFont(CharMapper.currentFont);
        CharMapper.currentFont = null;
        CharMapper.charMapper = null;
        FontManager.releaseFont(fontData);
        fontData = null;
    }
}
