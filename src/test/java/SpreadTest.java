import static org.junit.Assert.*;

import org.junit.Test;

public class SpreadTest {
	@Test
	public void keysTurnCardsMoveThePointerAndTheViewFollows() {
		Host.start();
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.inputMode() == 1);
		Object list = Host.get("GameLoop", "cardList");
		Host.press('5');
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
		assertTrue("1 moves it up and left", (Integer) Host.get(list, "cursorY") < y && (Integer) Host.get(list, "cursorX") < moved);
	}
}
