/*
 * Checks the state right after start: the help dialog with id 1 is open, seven cards from 0 to 77
 * are drawn with no repeats, and the hand's animation is loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheSpreadWithTheHelpDialogAndSevenDistinctCards() {
		Host.start();
		Object dialog = Host.get("GameLoop", "dialog");
		assertEquals("Информация", Host.get(dialog, "text"));
		assertEquals(1, Host.get(dialog, "dialogId"));
		int[] cards = (int[]) Host.get(Host.get("GameLoop", "cardList"), "cardIds");
		assertEquals(7, cards.length);
		for (int i = 0; i < cards.length; i++) {
			assertTrue(cards[i] >= 0 && cards[i] < 78);
			for (int j = 0; j < i; j++) assertNotEquals(cards[i], cards[j]);
		}
		assertNotNull("the hand's animation is read", Host.call("Animation", "getSequence", "hand.anm3", "active"));
	}
}
