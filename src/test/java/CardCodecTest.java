/*
 * Exercises CardCodec's static helpers directly: a fixed-size key table kept packed at the front
 * with a marker in free slots, text decoding in the 1251 encoding, little-endian stream reads, and
 * clamp and inRect at their edges.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class CardCodecTest {
	/**
	 * Marker for a free slot, passed to every table call and expected back wherever keys were
	 * removed.
	 */
	private static final int EMPTY = 0x7ffffffa;

	@Test
	public void theKeyTableTakesTwoKeysAndStaysPacked() {
		int[] keys = new int[2];
		CardCodec.fillAll(keys, EMPTY);
		assertEquals(0, CardCodec.replace(keys, 50, EMPTY));
		assertTrue(CardCodec.contains(keys, 50));
		assertEquals(1, CardCodec.replace(keys, 52, EMPTY));
		// With both slots taken, replace returns -1 and stores nothing.
		assertEquals("a full table takes no third key", -1, CardCodec.replace(keys, 54, EMPTY));
		assertFalse(CardCodec.contains(keys, 54));
		// Removing index 0 moves 52 down to the front and refills the freed tail with the marker.
		CardCodec.remove(keys, CardCodec.indexOf(keys, 50), EMPTY);
		assertArrayEquals(new int[] { 52, EMPTY }, keys);
		CardCodec.remove(keys, 0, EMPTY);
		assertArrayEquals(new int[] { EMPTY, EMPTY }, keys);
		assertEquals(-1, CardCodec.indexOf(keys, 52));
	}

	@Test
	public void removeShiftsOnlyTheUsedPart() {
		int[] keys = { 5, 6, 7, -1, -1 };
		CardCodec.remove(keys, 1, -1);
		assertArrayEquals(new int[] { 5, 7, -1, -1, -1 }, keys);
		int[] full = { 5, 6, 7 };
		CardCodec.remove(full, 2, -1);
		assertArrayEquals(new int[] { 5, 6, -1 }, full);
	}

	@Test
	public void textsAreDecodedFrom1251() throws IOException {
		byte[] bytes = { 'x', (byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8, 'A' };
		assertEquals("АяЁёA", CardCodec.decodeString(bytes, 1, 5));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
			new byte[] { 3, 0, 0, 0, 'a', (byte) 0xC0, (byte) 0xB9, 1, 2, 0, 0, 5, 6 }));
		assertEquals("aА№", CardCodec.readString(in));
		assertEquals("little-endian", 0x201, CardCodec.readInt(in));
		assertEquals("a short stream reads what it holds", 2, CardCodec.readFully(new byte[4], in));
	}

	@Test
	public void clampAndInRectKeepTheirEdges() {
		assertEquals(0, CardCodec.clamp(-5, 0, 46));
		assertEquals(46, CardCodec.clamp(90, 0, 46));
		assertEquals("min wins over a negative max", 0, CardCodec.clamp(10, 0, -30));
		assertTrue(CardCodec.inRect(2, 49, 30, 45, 32, 94));
		assertFalse(CardCodec.inRect(2, 49, 30, 45, 33, 94));
	}
}
