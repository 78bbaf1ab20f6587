import java.io.DataInputStream;
import java.io.IOException;

/**
 * The cards' texts, read from cards.txt in the 1251 encoding. Its first line is the byte count of
 * the rest, which holds one text a line: what each of the seven positions means, then for each of
 * the 78 cards its name, its readings in positions 1 to 7, its meanings and what its picture shows.
 */
public final class CardData {
	//Pocet textu jedne karty a jejich poradi.
	private static final int CARD_TEXTS = 10;
	/**
	 * Indices into a card's ten texts; 1 to 7 are its readings for the spread positions.
	 */
	public static final int NAME = 0;
	public static final int MEANINGS = 8;
	public static final int PICTURE = 9;

	private static String[] texts;

	public static final void init() {
		try {
			DataInputStream dis = CardCodec.openResource("cards.txt");
			int size = 0;
			// The header is the byte count in decimal digits, ended by '\n': "1234\n" gives 1234.
			for (int b; (b = dis.read()) != '\n';) size = size * 10 + b - '0';
			byte[] data = new byte[size];
			CardCodec.readFully(data, dis);
			dis.close();
			String text = CardCodec.decodeString(data, 0, size);
			// 7 position texts, then 78 cards of 10 texts each: 7 + 780 = 787 entries.
			texts = new String[7 + 78 * CARD_TEXTS];
			for (int i = 0, start = 0; i < texts.length; i++) {
				// Every text, the last included, must end in '\n', or indexOf gives -1.
				int end = text.indexOf('\n', start);
				texts[i] = text.substring(start, end);
				start = end + 1;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException();
		}
	}

	public static final void clear() {
		texts = null;
	}

	//Text karty: NAME, vyklad pro pozice 1 az 7, MEANINGS nebo PICTURE.
	public static final String getCardText(int cardId, int index) {
		// Card 2, MEANINGS reads entry 7 + 2 * 10 + 8 = 35.
		return texts[7 + cardId * CARD_TEXTS + index];
	}

	//Vyznam pozice 1 az 7 v rozkladu.
	public static final String getPositionText(int position) {
		// Positions count from 1, so position 1 is entry 0.
		return texts[position - 1];
	}
}
