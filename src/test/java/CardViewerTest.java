/*
 * Drives the card viewer through the emulator, opening the first two drawn cards and stepping
 * through pages with 4 and 6, then checks every card text for a clean decode and checks how long
 * words wrap.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CardViewerTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	/**
	 * Goes through Host so the text comes from the CardData that the host loaded, the same one the
	 * viewer reads.
	 */
	private static String text(int card, int index) {
		return (String) Host.call("CardData", "getCardText", card, index);
	}

	private static void assertPage(Object viewer, String title, String text) {
		String[] lines = (String[]) Host.get(viewer, "items");
		assertEquals(title, lines[0]);
		// The page text is wrapped, so its second line need only begin the expected text.
		assertTrue(lines[1] + " begins " + text, text.startsWith(lines[1]));
	}

	@Test
	public void theViewerReadsTwoCardsPageByPage() {
		int[] cards = (int[]) Host.get(Host.get("GameLoop", "cardList"), "cardIds");
		Object viewer = Host.get("GameLoop", "cardViewer");
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.inputMode() == 1);
		// The first 5 turns the next closed card and the second opens it in the viewer.
		Host.press('5');
		Host.press('5');
		Host.await("the viewer", () -> Host.scene() == 3 && Host.inputMode() == 2);
		assertEquals(text(cards[0], 0), Host.get(viewer, "text"));
		assertPage(viewer, "Толкование, позиция 1", text(cards[0], 1));
		Host.press('6');
		assertPage(viewer, "Значения, позиция 1", text(cards[0], 8));
		Host.press('6');
		assertPage(viewer, "Изображение, позиция 1", text(cards[0], 9));
		// From the picture page, index 2, prev goes to 1, then 0, then wraps to the last page, the
		// spread's position text.
		Host.press('4');
		Host.press('4');
		Host.press('4');
		assertPage(viewer, "Расклад, позиция 1", (String) Host.call("CardData", "getPositionText", 1));
		Host.press('8');
		assertEquals("8 reaches the viewer's scrolling", 2, Host.get(viewer, "keyState"));
		Host.press(Host.SOFT_RIGHT);
		Host.await("the spread", () -> Host.scene() == 2 && Host.inputMode() == 1);

		Host.press(Host.SOFT_LEFT);
		Host.press('5');
		Host.await("the viewer", () -> Host.scene() == 3);
		assertEquals(text(cards[1], 0), Host.get(viewer, "text"));
		// The reading index equals the position, so the second card shows its text 2.
		assertPage(viewer, "Толкование, позиция 2", text(cards[1], 2));
	}

	@Test
	public void everyCardHasItsTextsDecoded() {
		StringBuilder all = new StringBuilder();
		for (int card = 0; card < 78; card++) {
			for (int index = 0; index < 10; index++) all.append(text(card, index)).append('\n');
		}
		for (int position = 1; position <= 7; position++) all.append(Host.call("CardData", "getPositionText", position));
		assertEquals("Шут", text(0, 0));
		assertEquals("Мир", text(21, 0));
		assertEquals("Король Пентаклей", text(77, 0));
		assertTrue("ё is decoded", all.indexOf("ё") >= 0);
		// Only printable ASCII, newlines and Cyrillic letters may appear, so a text decoded in the
		// wrong encoding fails the match.
		assertTrue(all.toString().matches("[ -~\nА-яЁё]+"));
		// Each card text is followed by a newline here, so an empty one would show as two in a
		// row.
		assertFalse(all.toString().contains("\n\n"));
	}

	//The viewer's pages are wrapped: a word longer than a line breaks where the width runs out,
	//also at the text's end and on a '.', and loses nothing.
	@Test
	public void longWordsWrapWithinTheWidth() {
		String word = "ЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖ";
		for (String text : new String[] { word + "Ж", word + "ЖЖЖЖЖЖ", word + ".ЖЖЖЖЖ" }) {
			String[] lines = (String[]) Host.call("FontManager", "wrapText", text, 0, 122);
			StringBuilder all = new StringBuilder();
			for (String line : lines) {
				assertTrue(line + " fits", (Integer) Host.call("FontManager", "stringWidth", line, 0) <= 122);
				all.append(line);
			}
			assertEquals(text, all.toString());
		}
	}
}
