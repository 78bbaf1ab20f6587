/*
 * Loads groups of keyframed sprite sequences from resources and paints them frame by frame. load
 * reads each group once, keeps a use count, and stores its sequences by name in static tables;
 * unload releases the group when the count returns to zero. paint turns elapsed time into a 50 ms
 * frame index. For each visible element it interpolates an x and y track and draws a glyph, or
 * paints a named sequence recursively. Sequences of one group share a glyph sheet and can borrow
 * each other's elements. interpolate writes a per-track search cache into the command bytes, and
 * resetTime clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Packed command records, one per element, reached through commandOffsets: byte 0 is the type,
     * bytes 1–2 a big-endian glyph number, bytes 3–4 the x and y search caches, and for type 3 a
     * start frame and two length-prefixed strings from byte 5.
     */
    private byte[] commands;
    private short frameLength;
    private short[] commandOffsets;
    private byte[] frameData;
    /**
     * Two entries per element: the x track and y track positions in commands, or for type 5 the
     * positions of the borrowed sequence index and element index.
     */
    private short[] parameters;
    private boolean wideKeys;
    private int currentTime;
    /**
     * Element whose track offsets anchor the whole sequence; a negative value turns anchoring off.
     */
    private short currentCommand = -1;
    /**
     * Every sequence loaded from one group shares this array, which type 5 elements index into.
     */
    private Animation[] sequences;
    private FontData sheet;
    /**
     * One bit per element, most significant bit first, set when a nested sequence is painted
     * mirrored; null for files of version 41 or lower.
     */
    private byte[] mirrorMask = null;
    /**
     * Group name to a table of sequence name to Animation.
     */
    private static Hashtable groups = new Hashtable(10);
    private static Hashtable sequenceArrays = new Hashtable(10);
    /**
     * Group name to a Byte reference count, read back unsigned, so it holds 0–255.
     */
    private static Hashtable useCounts = new Hashtable(10);
    /**
     * A track is a key count byte followed by (key frame, value) pairs of one byte each, or two
     * big-endian bytes each when wide. Returns the value of the last key at or before frame
     * blended toward the next key, the first value before the first key, the last value after the
     * last key, and 0 for an empty track.
     */
    private static final int interpolate(final byte[] data, final int cacheIndex, final int track, final int frame, final int subFrame, final boolean wide) {
	final int valueSize = wide ? 2 : 1;
	int prevKey = 0;
	int nextKey = 0;
	final int keysStart = track + 1;
	final byte keyCount = data[track];
	final int keysEnd = (keyCount << 1) * (wide ? valueSize : 1) + keysStart;
	int searchStart = keysStart;
	// long tracks resume the search from the key position cached at cacheIndex
	if (keyCount > 15) {
	    // The cache byte holds a key index, not a byte position; if that key already lies after
	    // frame, the search restarts from the first key.
	    searchStart = (data[cacheIndex] << 1) * (wide ? valueSize : 1) + keysStart;
	    if (wide ? (((data[searchStart] & 0xFF) << 8 | (data[searchStart + 1] & 0xFF)) > frame) : (data[searchStart] > frame)) {
		searchStart = keysStart;
	    }
	}
	int prevPos = -1;
	int nextPos = -1;
	final int step = valueSize << 1;
	int pos = searchStart;
	if (wide) {
	    while (pos < keysEnd) {
		int key;
		if ((key = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF) > frame) {
		    nextKey = key;
		    nextPos = pos;
		    break;
		}
		prevKey = key;
		prevPos = pos;
		pos += step;
	    }
	} else {
	    // The narrow loop does not record prevKey; it is read from prevPos only when a blend is
	    // needed.
	    while (pos < keysEnd) {
		if (data[pos] > frame) {
		    nextKey = data[pos];
		    nextPos = pos;
		    break;
		}
		prevPos = pos;
		pos += step;
	    }
	}
	if (prevPos == -1 && nextPos == -1) {
	    return 0;
	}
	int value;
	if (prevPos != -1 && nextPos == -1) {
	    value = wide ? CardCodec.readShortAt(data, prevPos + 2) : data[prevPos + 1];
	    pos = prevPos;
	} else if (prevPos == -1 && nextPos != -1) {
	    value = wide ? CardCodec.readShortAt(data, nextPos + 2) : data[nextPos + 1];
	    pos = nextPos;
	} else {
	    final short prevValue;
	    final short nextValue;
	    if (wide) {
		prevValue = CardCodec.readShortAt(data, prevPos + 2);
		nextValue = CardCodec.readShortAt(data, nextPos + 2);
	    } else {
		prevKey = data[prevPos];
		prevValue = data[prevPos + 1];
		nextValue = data[nextPos + 1];
	    }
	    // linear interpolation in thousandths, rounded half away from zero
	    final int ratio = ((frame * 50 + subFrame) - prevKey * 50) * 1000 / (nextKey * 50 - prevKey * 50);
	    int scaled;
	    if ((scaled = (nextValue - prevValue) * ratio + prevValue * 1000) >= 0) {
		scaled += 500;
	    } else {
		scaled -= 500;
	    }
	    value = scaled / 1000;
	    pos = prevPos;
	}
	if (keyCount > 15) {
	    // Stores the key index of the previous key, or of the next key when frame lies before
	    // every key.
	    data[cacheIndex] = (byte)((pos - keysStart) / (wide ? 4 : 2));
	}
	return value;
    }
    /**
     * Returns null when either the group or the sequence name is unknown.
     */
    public static final Animation getSequence(final String group, final String key) {
	Animation animation = null;
	final Hashtable hashtable;
	if ((hashtable = (Hashtable)groups.get(group)) != null) {
	    animation = (Animation)hashtable.get(key);
	}
	return animation;
    }
    /**
     * Zeroes both search caches of every element and sets the start time; load passes −1 so that
     * the first paint adopts its own time.
     */
    private static void resetTime(final String key, final long time) {
	final Animation[] sequences = (Animation[])sequenceArrays.get(key);
	for (int i = 0; i < sequences.length; i++) {
	    final Animation animation = sequences[i];
	    for (int len = animation.commandOffsets.length, j = 0; j < len; j++) {
		final short offset = animation.commandOffsets[j];
		animation.commands[offset + 3] = 0;
		animation.commands[offset + 4] = 0;
	    }
	    animation.currentTime = (int)time;
	}
    }
    public static final boolean paintNamed(final Graphics g, final String seqKey, final String group, final boolean mirrored, final int xPos, final int yPos, final long updateTime, final long synchTime, final boolean looping, final boolean useSubFrames) {
	final Hashtable hashtable = (Hashtable)groups.get(group);
	final Animation animation = (Animation)hashtable.get(seqKey);
	return paint(g, animation, mirrored, xPos, yPos, updateTime, synchTime, true, false);
    }
    /**
     * Returns true only when a non-looping sequence has run past its last frame and is held there.
     * Mirroring is dropped whenever sub-frame blending is requested.
     */
    public static final boolean paint(final Graphics g, final Animation anim, boolean mirrored, final int x, final int y, final long updateTime, long synchTime, final boolean loop, boolean allowSubFrames) {
	boolean paused = false;
	if (mirrored && allowSubFrames) {
	    mirrored = false;
	}
	// A negative synchTime measures from the sequence's start time, and a sequence never painted
	// starts now, so its first paint shows frame 0.
	if (synchTime < 0L) {
	    synchTime = anim.currentTime;
	}
	if (anim.currentTime < 0) {
	    anim.currentTime = (int)updateTime;
	    if (synchTime < 0L) {
		synchTime = anim.currentTime;
	    }
	}
	int elapsed = (int)updateTime - (int)synchTime;
	int animFrame = elapsed / 50;
	int subFrame = allowSubFrames ? (elapsed % 50) : 0;
	short lastFrame = anim.frameLength;
	// Example: frameLength 9 and elapsed 520 gives frame 10, which wraps to 0 when looping, or
	// stays at 9 and pauses otherwise.
	if (elapsed > lastFrame * 50) {
	    if (loop) {
		animFrame %= lastFrame + 1;
	    } else {
		animFrame = lastFrame;
		paused = true;
	    }
	}
	int xOff = 0;
	int yOff = 0;
	// The anchor element's offset is subtracted so that element lands on (x, y); under mirroring x
	// is added instead.
	if (anim.currentCommand >= 0) {
	    final short offset = anim.commandOffsets[anim.currentCommand];
	    final short index = (short)(anim.currentCommand + anim.currentCommand);
	    final short animX = anim.parameters[index];
	    final short animY = anim.parameters[index + 1];
	    xOff = interpolate(anim.commands, offset + 3, animX, animFrame, subFrame, anim.wideKeys);
	    yOff = interpolate(anim.commands, offset + 4, animY, animFrame, subFrame, anim.wideKeys);
	}
	int startX = mirrored ? (x + xOff) : (x - xOff);
	int startY = y - yOff;
	for (int i = 0, count = anim.commandOffsets.length; i < count; i++) {
	    int element = i;
	    int elementLastFrame = anim.frameLength;
	    short offset = anim.commandOffsets[i];
	    byte[] commands = anim.commands;
	    short[] parameters = anim.parameters;
	    byte[] frameData = anim.frameData;
	    boolean wide = anim.wideKeys;
	    Animation localSeq = null;
	    final byte type = anim.commands[offset];
	    switch (type) {
		case 1:
		case 3: {
		    localSeq = null;
		    break;
		}
		// Draws an element of another sequence in the group, with that sequence's tracks,
		// visibility bits and frame length, but with this element's glyph number.
		case 5: {
		    final int paramIndex = element + element;
		    final short seqParam = parameters[paramIndex];
		    final int elementParam = parameters[paramIndex + 1];
		    element = commands[elementParam];
		    final int seqIndex = commands[seqParam];
		    localSeq = anim.sequences[seqIndex];
		    wide = localSeq.wideKeys;
		    offset = localSeq.commandOffsets[element];
		    commands = localSeq.commands;
		    parameters = localSeq.parameters;
		    frameData = localSeq.frameData;
		    elementLastFrame = localSeq.frameLength;
		    break;
		}
		default: {
		    continue;
		}
	    }
	    // one visibility bit per frame, one row of bytes per element
	    boolean enable = (animFrame <= elementLastFrame && (frameData[(((elementLastFrame + 1) >> 3) + 1) * element + (animFrame >> 3)] & bitMask(animFrame % 8)) != 0);
	    if (enable) {
		final int paramIndex = element + element;
		final short xTrack = parameters[paramIndex];
		final int yTrack = parameters[paramIndex + 1];
		final int dx = interpolate(commands, offset + 3, xTrack, animFrame, subFrame, wide);
		final int drawY = startY + interpolate(commands, offset + 4, yTrack, animFrame, subFrame, wide);
		// Only type 1 elements move left of the anchor when mirrored; other types still add dx.
		int drawX = (mirrored && commands[offset] == 1) ? startX - dx : dx + startX;
		int glyph;
		if (localSeq == null) {
		    glyph = (commands[offset + 1] & 255) << 8 | commands[offset + 2] & 255;
		} else {
		    final int ownOffset = anim.commandOffsets[i];
		    glyph = (anim.commands[ownOffset + 1] & 255) << 8 | anim.commands[ownOffset + 2] & 255;
		}
		switch (type) {
		    case 1: {
			if (mirrored) {
			    // Shifting by the glyph width keeps the mirrored glyph's right edge at the
			    // mirrored point.
			    drawX -= anim.sheet.glyphs[glyph].width;
			}
			FontManager.drawGlyph(g, anim.sheet, glyph, mirrored, drawX, drawY);
			break;
		    }
		    case 3: {
			// The nested sequence starts this many milliseconds into the parent's time; of the two
			// length-prefixed blocks after offset 7, the first is the group and the second is the
			// label.
			final int startTime = 50 * ((commands[offset + 5] & 255) << 8 | commands[offset + 6] & 255);
			int pos = offset + 7;
			final String group = new String(commands, pos + 1, commands[pos]);
			pos += commands[pos];
			pos++;
			final String label = new String(commands, pos + 1, commands[pos]);
			if (anim.mirrorMask != null) {
			    mirrored = ((anim.mirrorMask[element / 8] & bitMask(element % 8)) != 0);
			}
			// The child sequence runs on this sequence's frame time minus its start offset, always
			// looping.
			paintNamed(g, label, group, mirrored, drawX, drawY, animFrame * 50 + subFrame, startTime, true, false);
			break;
		    }
		    case 5: {
			if (mirrored) {
			    drawX -= localSeq.sheet.glyphs[glyph].width;
			}
			FontManager.drawGlyph(g, localSeq.sheet, glyph, mirrored, drawX, drawY);
			break;
		    }
		}
	    }
	}
	return paused;
    }
    /**
     * Only the first load of a group reads the resource; later calls only raise the count, and the
     * count is raised even when reading fails, because every exception is swallowed.
     */
    public static final void load(final String group) {
	final int useCount = getUseCount(group);
	final int newCount = useCount + 1;
	if (useCount == 0) {
	    DataInputStream dis = CardCodec.openResource(group);
	    try {
		final int version = CardCodec.readInt(dis);
		if (version > 42) {
		    System.out.println("Unsupported version: " + version + ". Update your tools.");
		    throw new IllegalArgumentException();
		}
		readSequences(dis, group, version);
		resetTime(group, -1L);
	    } catch (Exception exception) {
		/* empty */
	    } finally {
		if (dis != null) {
		    try {
			dis.close();
		    } catch (IOException ioex) {
		    }
		}
	    }
	}
	useCounts.put(group, new Byte((byte)newCount));
    }
    /**
     * Reads the sheet's two resource names, an unsigned sequence count, then for each sequence its
     * name, frame length, anchor element, wide flag, commands, offsets, visibility bits, track
     * parameters and, from version 42, the mirror mask. Lengths and numbers are little-endian.
     */
    private static final void readSequences(final DataInputStream dis, final String group, final int version) throws IOException {
	Hashtable table;
	if ((table = (Hashtable)groups.get(group)) == null) {
	    table = new Hashtable(30);
	}
	final String obj = CardCodec.readString(dis);
	final String png = CardCodec.readString(dis);
	FontData sheet = new FontData(null, new Glyph[0], obj, png);
	// With either name empty the sequences keep a sheet that has no glyphs, and no glyphs are
	// acquired.
	if (obj.length() != 0 && png.length() != 0) {
	    if ((sheet = FontManager.getFont(obj, png)) == null) {
		FontManager.loadFontGroup(obj);
		sheet = FontManager.getFont(obj, png);
	    }
	    FontManager.acquireGlyphs(obj, png);
	}
	int sequenceCount;
	if ((sequenceCount = dis.readByte()) < 0) {
	    sequenceCount += 256;
	}
	Animation[] animations = new Animation[sequenceCount];
	for (int i = 0; i < animations.length; i++) {
	    animations[i] = new Animation();
	    final Animation animation = animations[i];
	    animation.sequences = animations;
	    animation.sheet = sheet;
	    table.put(CardCodec.readString(dis), animation);
	    animation.frameLength = CardCodec.readShort(dis);
	    animation.currentCommand = dis.readByte();
	    animation.wideKeys = dis.readByte() != 0;
	    animation.commands = new byte[CardCodec.readInt(dis)];
	    CardCodec.readFully(animation.commands, dis);
	    final int offsetCount;
	    animation.commandOffsets = new short[offsetCount = CardCodec.readInt(dis)];
	    for (int i2 = 0; i2 < offsetCount; i2++) {
		animation.commandOffsets[i2] = CardCodec.readShort(dis);
	    }
	    animation.frameData = new byte[CardCodec.readInt(dis)];
	    CardCodec.readFully(animation.frameData, dis);
	    final int parameterCount;
	    animation.parameters = new short[parameterCount = CardCodec.readInt(dis)];
	    for (int i2 = 0; i2 < parameterCount; i2++) {
		animation.parameters[i2] = CardCodec.readShort(dis);
	    }
	    if (version > 41) {
		animation.mirrorMask = new byte[CardCodec.readInt(dis)];
		CardCodec.readFully(animation.mirrorMask, dis);
	    }
	}
	sequenceArrays.put(group, animations);
	groups.put(group, table);
    }
    /**
     * Calls on a group whose count is already zero change nothing but store zero again; at zero
     * the glyphs acquired by readSequences are released through the first sequence's sheet.
     */
    public static final void unload(final String group) {
	int useCount;
	if ((useCount = getUseCount(group)) > 0 && --useCount == 0) {
	    final Animation[] groupSequences;
	    if ((groupSequences = (Animation[])sequenceArrays.get(group)) != null && groupSequences.length != 0) {
		final Animation first = groupSequences[0];
		FontManager.releaseGlyphs(first.sheet.group, first.sheet.key);
	    }
	    groups.remove(group);
	    sequenceArrays.remove(group);
	}
	useCounts.put(group, new Byte((byte)useCount));
    }
    private static final int getUseCount(final String key) {
	int useCount = 0;
	final Byte count;
	if ((count = (Byte)useCounts.get(key)) != null) {
	    useCount = CardCodec.toUnsigned(count.byteValue());
	}
	return useCount;
    }
    /**
     * Bit 0 selects the most significant bit, so bit 7 maps to 1 and values outside 0–7 give 0.
     */
    private static final int bitMask(final int bit) {
	int mask;
	switch (bit) {
	    case 0: {
		mask = 128;
		break;
	    }
	    case 1: {
		mask = 64;
		break;
	    }
	    case 2: {
		mask = 32;
		break;
	    }
	    case 3: {
		mask = 16;
		break;
	    }
	    case 4: {
		mask = 8;
		break;
	    }
	    case 5: {
		mask = 4;
		break;
	    }
	    case 6: {
		mask = 2;
		break;
	    }
	    case 7: {
		mask = 1;
		break;
	    }
	    default: {
		mask = 0;
		break;
	    }
	}
	return mask;
    }
}
