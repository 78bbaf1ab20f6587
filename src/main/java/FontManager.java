/*
 * Loads bitmap fonts from grouped resources, keeps their sheet images alive by reference count,
 * and draws, measures and wraps text in the font chosen by setFont. loadFontGroup fills the group
 * and key tables that getFont reads. acquireFont loads the sheet image that drawGlyph draws from.
 * setFont must run before any measuring or drawing so that the per-set heights exist. Text drawing
 * maps each character through charMapper to a glyph index and hands each glyph to drawGlyph, which
 * trims it to the screen and the shared clip rectangle. The clip is class-wide state: saveClip,
 * restoreClip and replaceClip swap it, and callers put the previous clip back after drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FontManager {
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Reference counts are keyed by font key alone, so fonts with the same key in different groups
     * share one count.
     */
    private static Hashtable refCounts = new Hashtable(20);
    /**
     * Maps a group key to a Hashtable of that group's FontData by font key; entries are only added
     * by loadFontGroup.
     */
    private static Hashtable fontGroups = new Hashtable(10);
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * When false, drawGlyph ignores clipX through clipHeight and trims only to the screen.
     */
    private static boolean clipActive = false;
    public static byte charSetCount;
    public static FontData currentFont = null;
    /**
     * Height of each character set's reference glyph, filled by setFont and indexed by character
     * set id.
     */
    private static byte[] glyphHeights;
    /**
     * Indexed by character set id: the gap added after each character when measuring and drawing.
     * referenceChars holds the character whose glyph stands in for missing ones and fixes the
     * cached height.
     */
    public static byte[] charSpacing = new byte[0];
    public static byte[] lineSpacing = new byte[0];
    public static char[] referenceChars = new char[0];
    public static CharMapper charMapper;

    /**
     * charSetCount, referenceChars and charMapper must be set before this call. The height of each
     * set's reference character, referenceChars[i], is cached per character set so drawing and
     * centring never look it up again.
     */
    public static final void setFont(FontData font) {
        currentFont = font;
        glyphHeights = new byte[charSetCount];
        for (int i = 0; i < charSetCount; i++) {
            glyphHeights[i] = (byte)currentFont.glyphs[charIndex(referenceChars[i], i)].height;
        }
    }

    /**
     * Delegates to charMapper; callers treat a negative result as an unmapped character.
     */
    private static int charIndex(char ch, int charSetId) {
        return charMapper.charIndex(ch, charSetId);
    }

    public static final int glyphHeight(int charSetId) {
        return glyphHeights[charSetId];
    }

    private static void drawText(Graphics g, int x, int y, String text, int charSetId) {
        if (text == null) {
            return;
        }
        Glyph[] glyphs = currentFont.glyphs;
        // Each glyph is centred vertically on the set's reference height: a glyph 7 high against a
        // height of 10 is drawn 1 pixel lower, since (10 - 7) / 2 rounds down.
        int targetHeight = glyphHeights[charSetId];
        int drawX = x;
        // Unmapped characters and empty glyph slots draw nothing but still advance by the
        // reference character's width plus spacing, so the layout matches stringWidth.
        int defaultIdx = charIndex(referenceChars[charSetId], charSetId);
        int defaultWidth = glyphs[defaultIdx].width;
        int textLen = text.length();
        for (int i = 0; i != textLen; i++) {
            char ch = text.charAt(i);
            int idx = charIndex(ch, charSetId);
            if (idx < 0 || glyphs[idx] == null) {
                drawX += charSpacing[charSetId] + defaultWidth;
                continue;
            }
            Glyph gl = glyphs[idx];
            int verticalOffset = (targetHeight - gl.height) / 2;
            int drawY = y + verticalOffset;
            drawGlyph(g, currentFont, idx, false, drawX, drawY);
            drawX += charSpacing[charSetId] + gl.width;
        }
    }

    public static final void drawTextClipped(Graphics g, int x, int y, String text, int charSetId, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip rectangle is carried in a Glyph; the previous clip, or null when none was
        // active, is restored after drawing.
        Glyph newClip = new Glyph(clipX, clipY, clipWidth, clipHeight);
        Glyph oldClip = saveClip();
        restoreClip(newClip);
        drawText(g, x, y, text, 0);
        restoreClip(oldClip);
    }

    /**
     * Draws one line of text in a fixed clip 100 wide starting at (x, 2). Text that does not fit
     * scrolls back and forth as scrollOffset grows. Text that fits is drawn at the left edge,
     * because backwards is still false when the else branch is tested.
     */
    public static final void drawAlignedText(Graphics g, String text, int charSetId, int scrollOffset, int clearSpace, boolean centered, boolean bold, int x, int y, int contentWidth, int contentHeight) {
        // measured and drawn with character set 1 regardless of charSetId
        int textWidth = stringWidth(text, 1);
        Glyph clip = new Glyph(x, 2, 100, contentHeight);
        boolean backwards = false;
        boolean centredVertically = true;
        int scrollSpeed = 15;
        int measureCharSet = 1;
        int baseY = clip.y;
        // The text's top is moved down by half the leftover height, e.g. a clip 20 high with
        // reference height 10 gives baseY = 2 + 5 = 7.
        if (centredVertically) {
            int targetHeight = clip.height;
            int currentHeight = glyphHeights[measureCharSet];
            int leftoverHeight = targetHeight - currentHeight;
            int halfLeftover = leftoverHeight >> 1;
            baseY += halfLeftover;
        }
        int positionX = clip.x;
        // Width of one reference character, used as a margin on each side of the scrolling range.
        String singleCharText = "" + referenceChars[measureCharSet];
        int singleCharWidth = stringWidth(singleCharText, measureCharSet);
        int maxWidth = clip.width;
        int totalExtraSpace = maxWidth - textWidth;
        if (totalExtraSpace < 0) {
            // overflowAmount is negative: the shortfall widened by one reference character on each
            // side. Text 120 wide with a 5-pixel reference character gives -20 - 10 = -30.
            int overflowAmount = totalExtraSpace - (singleCharWidth << 1);
            int baseX = positionX + singleCharWidth;
            // The overflow is scaled by 1000 and then divided by scrollSpeed to give the length of
            // one sweep in scrollOffset units. For an overflow of -30 this gives -29500 / 15 =
            // 1966. Odd sweeps run in the opposite direction to even ones, which makes the motion
            // ping-pong.
            int scaledOverflow = overflowAmount * 1000;
            scaledOverflow += 500;
            int divisor = -scaledOverflow / Math.abs(scrollSpeed);
            // segmentIndex counts completed sweeps and linePosition is the progress inside the
            // current one, so the motion repeats every two sweeps.
            int segmentIndex = scrollOffset / divisor;
            int isOddSegment = segmentIndex & 1;
            backwards = isOddSegment == 1;
            int linePosition = scrollOffset % divisor;
            // progressRatio is linePosition over divisor in IntMath's fixed-point form. fixedMul
            // applies it to adjustedOffset, the overflow back in pixels (-29500 / 1000 = -29 by
            // truncation).
            int progressRatio = IntMath.fixedDiv(linePosition, divisor);
            int adjustedOffset = scaledOverflow / 1000;
            // Forward sweeps move from baseX towards baseX + adjustedOffset, shifting the text
            // left. Backward sweeps retrace from that end back to baseX.
            if (backwards) {
                int scrollInterpolation = IntMath.fixedMul(adjustedOffset, progressRatio);
                positionX = baseX + adjustedOffset - scrollInterpolation;
            } else {
                int scrollInterpolation = IntMath.fixedMul(adjustedOffset, progressRatio);
                positionX = baseX + scrollInterpolation;
            }
        } else if (backwards) {
            int centerOffset = totalExtraSpace >> 1;
            positionX += centerOffset;
        }
        // The caller's clip is saved and put back so the fixed clip does not carry over to later
        // drawing.
        Glyph prevClip = saveClip();
        restoreClip(clip);
        drawText(g, positionX, baseY, text, measureCharSet);
        restoreClip(prevClip);
    }

    /**
     * Characters with no mapping or no glyph are measured as the set's reference character, the
     * same fallback drawText uses.
     */
    private static int charWidth(int charSetId, char ch) {
        int idx = charIndex(ch, charSetId);
        if (idx < 0 || currentFont.glyphs[idx] == null) {
            idx = charIndex(referenceChars[charSetId], charSetId);
        }
        return currentFont.glyphs[idx].width;
    }

    public static final int stringWidth(String text, int charSetId) {
        int total = 0;
        // Each character adds its width plus spacing, and the final spacing is taken off: widths 5
        // and 6 with spacing 1 give 6 + 7 - 1 = 12. Empty text gives 0.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charWidth = charWidth(charSetId, ch);
            charWidth += charSpacing[charSetId];
            total += charWidth;
        }
        if (total != 0) {
            total -= charSpacing[charSetId];
        }
        return total;
    }

    /**
     * Returns null for null text, and a one-element array holding the text itself when the text is
     * empty.
     */
    public static String[] wrapText(String text, int charSetId, int maxLineWidth) {
        if (text == null) {
            return null;
        }
        String[] lines = new String[1];
        lines[0] = text;
        Vector lineSegments = new Vector();
        char[] chars = text.toCharArray();
        int lineCount = 0;
        int index = 0;
        // Each pass of the outer loop builds one line starting at index and leaves index on the
        // first character of the next line.
        while (index < chars.length) {
            int startIndex = index;
            int totalWidth = 0;
            int lastSpaceIndex = -1;
            int lastDotIndex = -1;
            // Adds characters until the width passes maxLineWidth; the spacing after the text's
            // last character is not counted.
            while (totalWidth <= maxLineWidth) {
                char ch = chars[index];
                int charWidth = charWidth(charSetId, ch);
                totalWidth += charWidth;
                if (index != chars.length - 1) {
                    totalWidth += charSpacing[charSetId];
                }
                // A character that runs over the width starts the next line, unless it is the
                // line's first or the space or newline the line breaks on.
                if (totalWidth > maxLineWidth && index > startIndex && ch != ' ' && ch != '\n') {
                    break;
                }
                // Breaks go at the last space if there is one, then just after the last period,
                // hyphen, backslash or slash, and otherwise at the character that overflowed. A
                // newline ends the line at once.
                if (ch == ' ') {
                    lastSpaceIndex = index;
                } else if (".-\\/".indexOf(ch) >= 0) {
                    lastDotIndex = index;
                } else if (ch == '\n') {
                    lastSpaceIndex = index;
                    break;
                }
                index++;
                // Reaching the end marks a break at the text's length, so the rest of the text
                // becomes this line whole.
                if (index >= chars.length) {
                    lastSpaceIndex = index;
                    break;
                }
            }
            // Example: "ab cd" with widths 5, spacing 1 and maxLineWidth 12 overflows at the space
            // (18), so the first line is "ab". "cd" then measures 11 and reaches the end, giving
            // the second line.
            int effectiveBreakIndex = (lastSpaceIndex >= 0) ? lastSpaceIndex :
                ((lastDotIndex >= 0) ? (lastDotIndex + 1) : index);
            int segmentLength = effectiveBreakIndex - startIndex;
            String segment = (segmentLength == 0) ? "" : String.valueOf(chars, startIndex, segmentLength);
            lineSegments.addElement(segment);
            index = startIndex + segmentLength;
            lineCount++;
            // A space or newline break point is consumed rather than starting the next line; a
            // punctuation or overflow break is not.
            if (lastSpaceIndex >= 0) {
                index++;
            }
        }
        if (lineCount > 0) {
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = (String) lineSegments.elementAt(i);
            }
        }
        return lines;
    }

    public static final void releaseFont(FontData font) {
        releaseGlyphs(font.group, font.key);
    }

    /**
     * Drops the sheet image when the count falls from 1 or when there was no count. A count
     * already at 0 is left alone, and an unknown group or key is ignored.
     */
    static final void releaseGlyphs(String groupKey, String fontKey) {
        Hashtable fontMap = (Hashtable)fontGroups.get(groupKey);
        if (fontMap != null) {
            FontData fd = (FontData)fontMap.get(fontKey);
            if (fd != null) {
                Integer count = (Integer)refCounts.get(fontKey);
                if (count == null || count.intValue() == 1) {
                    fd.image = null;
                    refCounts.put(fontKey, new Integer(0));
                } else if (count.intValue() != 0) {
                    refCounts.put(fontKey, new Integer(count.intValue() - 1));
                }
            }
        }
    }

    public static final void acquireFont(FontData font) {
        acquireGlyphs(font.group, font.key);
    }

    // Loads the glyph image on first acquisition and counts references.
    static void acquireGlyphs(String groupKey, String fontKey) {
        FontData fontData = getFont(groupKey, fontKey);
        if (fontData != null) {
            Integer count = (Integer)refCounts.get(fontKey);
            // A count of 0 left by releaseGlyphs also triggers a reload, since release drops the
            // image. Nothing happens for a font that getFont cannot find.
            if (count == null || count.intValue() == 0) {
                count = new Integer(0);
                fontData.image = loadImage(fontKey);
            }
            refCounts.put(fontKey, new Integer(count.intValue() + 1));
        }
    }

    public static final FontData getFont(String groupKey, String fontKey) {
        FontData result = null;
        Hashtable fontTable = (Hashtable)fontGroups.get(groupKey);
        if (fontTable != null) {
            result = (FontData)fontTable.get(fontKey);
        }
        return result;
    }

    /**
     * Loads the whole group only when the font is missing; the second lookup still returns null if
     * the group has no such key.
     */
    public static final FontData getOrLoadFont(String groupKey, String fontKey) {
        FontData result = getFont(groupKey, fontKey);
        if (result == null) {
            loadFontGroup(groupKey);
            result = getFont(groupKey, fontKey);
        }
        return result;
    }

    /**
     * After the skipped string, the resource holds a font count, then for each font an image key,
     * a glyph count and that many records of five ints: character index, x, y, width, height.
     */
    public static final void loadFontGroup(String groupKey) {
        DataInputStream dis = null;
        try {
            dis = CardCodec.openResource(groupKey);
            // leading string of the stream is skipped
            CardCodec.readString(dis);
            int fontCount = CardCodec.readInt(dis);
            Vector glyphs = new Vector(500);
            Vector charIndices = new Vector(500);
            int maxCharIndex = -1;
            for (int i = 0; i != fontCount; i++) {
                String imageKey = CardCodec.readString(dis);
                int glyphCount = CardCodec.readInt(dis);
                for (int j = 0; j != glyphCount; j++) {
                    int charIndex = CardCodec.readInt(dis);
                    int glyphX = CardCodec.readInt(dis);
                    int glyphY = CardCodec.readInt(dis);
                    int glyphWidth = CardCodec.readInt(dis);
                    int glyphHeight = CardCodec.readInt(dis);
                    if (charIndex > maxCharIndex) {
                        maxCharIndex = charIndex;
                    }
                    glyphs.addElement(new Glyph(glyphX, glyphY, glyphWidth, glyphHeight));
                    charIndices.addElement(new Integer(charIndex));
                }
                // Glyphs are stored at their character index in an array sized to the font's
                // highest index plus one, leaving null slots in gaps; a repeated index keeps the
                // later record. A font with no glyphs gets an empty array.
                Glyph[] finalGlyphs = new Glyph[maxCharIndex + 1];
                // Reset so the next font sizes its own array.
                maxCharIndex = -1;
                for (int j = 0; j < glyphs.size(); ++j) {
                    Glyph glyph = (Glyph)glyphs.elementAt(j);
                    int index = ((Integer)charIndices.elementAt(j)).intValue();
                    finalGlyphs[index] = glyph;
                }
                // The vectors are emptied for the next font's records.
                glyphs.removeAllElements();
                glyphs.ensureCapacity(500);
                charIndices.removeAllElements();
                charIndices.ensureCapacity(500);
                Hashtable fontTable = (Hashtable)fontGroups.get(groupKey);
                if (fontTable == null) {
                    fontTable = new Hashtable(20);
                    fontGroups.put(groupKey, fontTable);
                }
                // A key already present in the group keeps its existing FontData and count. Each
                // new font starts at count 0 with no image until acquired.
                if (getFont(groupKey, imageKey) == null) {
                    FontData fontData = new FontData(null, finalGlyphs, groupKey, imageKey);
                    refCounts.put(imageKey, new Integer(0));
                    fontTable.put(imageKey, fontData);
                }
            }
            return;
        } catch (IOException e) {
            // Any read failure surfaces as IllegalArgumentException, and the finally block closes
            // the stream either way.
            throw new IllegalArgumentException();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static final void setScreenSize(int width, int height) {
        screenWidth = 128;
        screenHeight = 160;
    }

    /**
     * Draws one glyph from the font's sheet image with its top-left corner at (x, y). The visible
     * region is clipped to the screen and, when active, to the clip rectangle. Drawing goes
     * through Graphics.setClip so only that region of the sheet shows, and the clip is reset to
     * the full screen afterwards. mirrored selects drawRegion with Sprite.TRANS_MIRROR, which
     * mirrors the glyph horizontally.
     */
    public static final void drawGlyph(Graphics g, FontData font, int index, boolean mirrored, int x, int y) {
        Glyph glyph = font.glyphs[index];
        Image image = font.image;
        int drawYLocal = y;
        int drawXLocal = x;
        int regionWidth = glyph.width;
        int regionHeight = glyph.height;
        // A glyph partly off the left edge is narrowed by the overhang: x = -3 with width 8 keeps
        // 5 columns starting at 0. The top edge is treated the same way.
        if (drawXLocal < 0) {
            regionWidth += drawXLocal;
            if (regionWidth <= 0) {
                return;
            }
            drawXLocal = 0;
        }
        if (drawYLocal < 0) {
            regionHeight += drawYLocal;
            if (regionHeight <= 0) {
                return;
            }
            drawYLocal = 0;
        }

        // Regions reaching the right or bottom edge are cut to end at the screen edge.
        if (drawYLocal + regionHeight >= screenHeight) {
            regionHeight = screenHeight - drawYLocal;
        }
        if (drawXLocal + regionWidth >= screenWidth) {
            regionWidth = screenWidth - drawXLocal;
        }
        if (drawXLocal >= screenWidth || drawYLocal >= screenHeight) {
            return;
        }

        if (drawXLocal < 0) {
            regionWidth -= drawXLocal;
            drawXLocal = 0;
        }
        if (drawXLocal + regionWidth > screenWidth) {
            regionWidth = -screenWidth;
        }

        if (regionWidth <= 0) {
            return;
        }

        if (drawYLocal < 0) {
            regionHeight += drawYLocal;
            drawYLocal = 0;
        }
        if (drawYLocal + regionHeight > screenHeight) {
            regionHeight = -screenHeight;
        }

        if (regionHeight <= 0) {
            return;
        }

        // With a clip active, the region is intersected with it. A start before clipX moves to
        // clipX and the width shrinks by the difference, and a region running past the clip's far
        // edge is cut to end there.
        if (clipActive) {
            if (drawXLocal < clipX) {
                regionWidth -= clipX;
                regionWidth += drawXLocal;
                drawXLocal = clipX;
            }
            if (drawYLocal < clipY) {
                regionHeight -= clipY;
                regionHeight += drawYLocal;
                drawYLocal = clipY;
            }
            if (drawXLocal + regionWidth > clipX + clipWidth) {
                regionWidth = clipX + clipWidth - drawXLocal;
            }
            if (drawYLocal + regionHeight > clipY + clipHeight) {
                regionHeight = clipY + clipHeight - drawYLocal;
            }
        }

        if (regionWidth <= 0 || regionHeight <= 0) {
            return;
        }

        // Both branches set the Graphics clip to the visible region and draw at the original,
        // unclipped (x, y), so any trimmed part falls outside the clip.
        if (mirrored) {
            g.setClip(drawXLocal, drawYLocal, regionWidth, regionHeight);
            g.drawRegion(image, glyph.x, glyph.y, glyph.width, glyph.height, Sprite.TRANS_MIRROR, x,
						 y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(drawXLocal, drawYLocal, regionWidth, regionHeight);
            // The whole sheet is drawn offset by the glyph's sheet position so the glyph's
            // top-left lands at (x, y); the clip hides the rest of the sheet.
            g.drawImage(image, x - glyph.x, y - glyph.y, Graphics.TOP | Graphics.LEFT);
        }

        // Resets to the full screen rather than to the caller's previous Graphics clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns a copy of the active clip, or null when none is active, in the form restoreClip
     * accepts.
     */
    public static final Glyph saveClip() {
        if (clipActive) {
            return new Glyph(clipX, clipY, clipWidth, clipHeight);
        }
        return null;
    }

    /**
     * null turns clipping off; any other Glyph becomes the active clip. Either way the previous
     * clip, or null, is returned.
     */
    public static final Glyph restoreClip(Glyph clip) {
        if (clip == null) {
            Glyph oldClip = replaceClip(0, 0, 0, 0);
            clipActive = false;
            return oldClip;
        }
        return replaceClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Always marks the clip active; restoreClip clears the flag afterwards for the null case.
     */
    private static Glyph replaceClip(int newClipX, int newClipY, int newClipWidth, int newClipHeight) {
        Glyph oldClip = clipActive ? new Glyph(clipX, clipY, clipWidth, clipHeight) : null;
        clipX = newClipX;
        clipY = newClipY;
        clipWidth = newClipWidth;
        clipHeight = newClipHeight;
        clipActive = true;
        return oldClip;
    }

    /**
     * Ensures a leading '/', then splits off the extension with its dot and lowercases it:
     * "font.PNG" becomes path "/font" and extension ".png".
     */
    public static final Image loadImage(String path) {
        if (path.charAt(0) != '/') {
            StringBuffer sb = new StringBuffer();
            sb.append('/');
            sb.append(path);
            path = sb.toString();
        }
        Image image = null;
        StringBuffer extBuffer = new StringBuffer();
        for (int i = path.length() - 1; i >= 0; --i) {
            char ch = path.charAt(i);
            extBuffer.append(ch);
            if (ch == '.') {
                path = path.substring(0, i);
                break;
            }
        }
        String ext = extBuffer.reverse().toString().toLowerCase();
        // On failure the other of .png and .jpg is tried, and an image that is missing or has zero
        // width or height is discarded. The loop then sleeps 200 ms and tries again, returning
        // only once a non-empty image loads.
        while (image == null) {
            if (image == null) {
                try {
                    StringBuffer fullPath = new StringBuffer();
                    fullPath.append(path);
                    fullPath.append(ext);
                    image = Image.createImage(fullPath.toString());
                } catch (Exception e) {
                    image = null;
                    try {
                        if (ext.equals(".png")) {
                            StringBuffer jpgPath = new StringBuffer();
                            jpgPath.append(path);
                            jpgPath.append(".jpg");
                            image = Image.createImage(jpgPath.toString());
                        }
                        if ((image == null || image.getWidth() == 0 || image.getHeight() == 0) &&
                                ext.equals(".jpg")) {
                            StringBuffer pngPath = new StringBuffer();
                            pngPath.append(path);
                            pngPath.append(".png");
                            image = Image.createImage(pngPath.toString());
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                image = null;
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
            }
        }
        return image;
    }
}
