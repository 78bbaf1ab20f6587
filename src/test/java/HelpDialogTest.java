import static org.junit.Assert.*;

import org.junit.Test;

public class HelpDialogTest {
	@Test
	public void keysScrollTheHelpAndTheRightSoftKeyClosesIt() {
		Host.start();
		Object dialog = Host.get("GameLoop", "dialog");
		Host.press('8');
		Host.press('8');
		Host.await("scrolling down", () -> (Integer) Host.get(dialog, "topIndex") > 0);
		int top = (Integer) Host.get(dialog, "topIndex");
		Host.press('2');
		Host.await("scrolling up", () -> (Integer) Host.get(dialog, "topIndex") < top);
		Host.press(Host.SOFT_LEFT);
		assertSame("the left soft key leaves the help open", dialog, Host.get("GameLoop", "dialog"));
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.get("GameLoop", "dialog") == null);
		assertEquals(1, Host.inputMode());
	}
}
