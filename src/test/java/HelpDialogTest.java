/*
 * Checks that holding 8 or 2 scrolls the help shown at start only while the key is down, that the
 * left soft key leaves it open, and that the right one closes it and hands keys to the spread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpDialogTest {
	@Test
	public void keysScrollTheHelpAndTheRightSoftKeyClosesIt() {
		Host.start();
		Object dialog = Host.get("GameLoop", "dialog");
		Host.hold('8', 600);
		int top = (Integer) Host.get(dialog, "topIndex");
		assertTrue("holding 8 scrolls down", top > 1);
		Host.sleep(300);
		assertEquals("releasing it stops", top, Host.get(dialog, "topIndex"));
		Host.hold('2', 600);
		assertTrue("holding 2 scrolls up", (Integer) Host.get(dialog, "topIndex") < top);
		Host.press(Host.SOFT_LEFT);
		assertSame("the left soft key leaves the help open", dialog, Host.get("GameLoop", "dialog"));
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.get("GameLoop", "dialog") == null);
		assertEquals(1, Host.inputMode());
	}
}
