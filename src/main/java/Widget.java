public class Widget
{
    protected static FontData interfaceSheet;
    public Widget()
    {
        /* empty */
    }
    /**
     * Acquires the text font and the interface sheet; clear releases each once, so calls must
     * pair.
     */
    public static final void init()
    {
        CharMapper.initialize();
        FontManager.loadFontGroup("interface.obj");
        FontManager.acquireFont(interfaceSheet = FontManager.getFont("interface.obj","interface.png"));
    }
    public static final void clear()
    {
        FontManager.releaseFont(CharMapper.currentFont);
        CharMapper.currentFont = null;
        CharMapper.charMapper = null;
        FontManager.releaseFont(interfaceSheet);
        interfaceSheet = null;
    }
}
