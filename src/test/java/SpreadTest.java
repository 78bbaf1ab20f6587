/*
 * Plays the spread by keys: turning cards, opening and closing the viewer, the pointer following
 * each turned card with the view scrolling after it, and the pointer moving while a key is held; a
 * second test loads animation resources directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;

public class SpreadTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	@Test
	public void keysTurnCardsMoveThePointerAndTheViewFollows() {
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.inputMode() == 1);
		Object list = Host.get("GameLoop", "cardList");
		Host.press('5');
		// The first 5 turns a card and stays on the spread; only the next 5 opens the viewer.
		Host.await("5 to turn the next closed card", () -> (Integer) Host.get(list, "cardCount") == 1);
		assertEquals(2, Host.scene());
		Host.press('5');
		Host.await("5 to open the turned card", () -> Host.scene() == 3);
		Host.press(Host.SOFT_RIGHT);
		Host.await("the spread again", () -> Host.scene() == 2 && Host.inputMode() == 1);

		int[] slots = (int[]) Host.get(list, "slotBounds");
		for (int count = 2; count <= 4; count++) {
			Host.press(Host.SOFT_LEFT);
			assertEquals("the left soft key turns the next card", count, Host.get(list, "cardCount"));
		}
		// After the fourth turn the pointer sits 15 right of and 22 below the pair at indices 6
		// and 7 of the slot bounds.
		assertEquals("the pointer is on the fourth position", slots[6] + 15, Host.get(list, "cursorX"));
		assertEquals(slots[7] + 22, Host.get(list, "cursorY"));
		Host.await("the view to scroll down after it", () -> (Integer) Host.get(list, "clampedY") > 0);

		int x = (Integer) Host.get(list, "cursorX");
		int y = (Integer) Host.get(list, "cursorY");
		Host.hold('6', 300);
		int moved = (Integer) Host.get(list, "cursorX");
		assertTrue("6 moves the pointer right", moved > x);
		assertEquals(y, Host.get(list, "cursorY"));
		Host.sleep(300);
		assertEquals("the pointer stops when the key is released", moved, Host.get(list, "cursorX"));
		Host.hold('1', 300);
		// 1 is the upper-left key of the keypad, so both coordinates fall.
		assertTrue("1 moves it up and left", (Integer) Host.get(list, "cursorY") < y && (Integer) Host.get(list, "cursorX") < moved);
	}

	//The pointer's hand is an animation: one that nests a sequence of a loaded group paints it, and
	//a group whose resource is missing unloads.
	@Test
	public void animationsNestSequencesAndUnloadAfterAFailedLoad() {
		Host.call("Animation", "load", "nested.anm3");
		Object inner = Host.call("Animation", "getSequence", "nested.anm3", "inner");
		// The nested sequence is at -1 before any paint; painting the outer one starts it at time
		// 0.
		assertEquals(-1, Host.get(inner, "currentTime"));
		Host.call("Animation", "paint", Image.createImage(128, 160).getGraphics(),
			Host.call("Animation", "getSequence", "nested.anm3", "outer"), false, 0, 0, 100L, 0L, true, false);
		assertEquals("the nested sequence is painted from the start", 0, Host.get(inner, "currentTime"));

		Host.call("Animation", "load", "missing.anm3");
		// A failed load still needs unload, after which looking up its sequence gives null.
		Host.call("Animation", "unload", "missing.anm3");
		assertNull(Host.call("Animation", "getSequence", "missing.anm3", "active"));
	}
}
