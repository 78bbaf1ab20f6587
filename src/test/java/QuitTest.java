/*
 * Walks through the quit question: after the help closes, the right soft key opens it and a second
 * press dismisses it back to the spread, while the left one ends the loop and destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void theQuestionClosesOnTheRightSoftKeyAndTheLeftOneEndsTheProgram() {
		Host.start();
		Host.press(Host.SOFT_RIGHT);
		Host.await("the help to close", () -> Host.get("GameLoop", "dialog") == null);
		Host.press(Host.SOFT_RIGHT);
		Object question = Host.get("GameLoop", "dialog");
		assertNotNull("the right soft key asks", question);
		// Id 0, where the help shown at start has id 1.
		assertEquals(0, Host.get(question, "dialogId"));
		Host.await("the question to take keys", () -> Host.inputMode() == 3);
		Host.press(Host.SOFT_RIGHT);
		Host.await("the question to close", () -> Host.get("GameLoop", "dialog") == null);
		assertEquals(2, Host.scene());
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Host.press(Host.SOFT_RIGHT);
		Host.await("the question again", () -> Host.inputMode() == 3);
		Host.press(Host.SOFT_LEFT);
		Host.await("the loop to end", () -> (Boolean) Host.get("GameLoop", "finished"));
		// Ending the program clears the card list and the MIDlet's game reference.
		assertNull(Host.get("GameLoop", "cardList"));
		assertNull(Host.get("Midlet", "game"));
		Host.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
