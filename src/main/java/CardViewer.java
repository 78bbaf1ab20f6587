/**
 * Reads one of the seven drawn cards: its name as the title, and pages with its reading for its
 * position, its meanings, what its picture shows and what its position means in the spread.
 * Laid out, updated and drawn as a dialog; the dialog id is not used.
 */
public final class CardViewer extends Dialog {
	private static final String[] PAGE_NAMES = { "Толкование", "Значения", "Изображение", "Расклад" };

	private int[] cardIds;
	private String[] names;
	private String[][] pages;

	//Rozsah stranek, aktualni stranka a pozice prohlizene karty (0 az 6).
	private int firstPage, lastPage, page;
	private int position;

	//Konstruktor.
	public CardViewer(int[] cardIds) {
		super(2, "");
		// A copy, so later changes to the caller's array do not reach the viewer.
		this.cardIds = new int[cardIds.length];
		System.arraycopy(cardIds, 0, this.cardIds, 0, cardIds.length);
		setButtonIds(0, 3);
	}

	//Nacteni textu sedmi karet.
	public final void load() {
		names = new String[cardIds.length];
		pages = new String[cardIds.length][];
		for (int i = 0; i < cardIds.length; i++) {
			names[i] = CardData.getCardText(cardIds[i], CardData.NAME);
			// Card i lies in position i + 1, so its first page is its reading there.
			pages[i] = new String[] {
				CardData.getCardText(cardIds[i], i + 1),
				CardData.getCardText(cardIds[i], CardData.MEANINGS),
				CardData.getCardText(cardIds[i], CardData.PICTURE),
				CardData.getPositionText(i + 1)
			};
		}
	}

	/**
	 * After this, load must run again before viewCard, prev or next.
	 */
	public final void unload() {
		names = null;
		pages = null;
	}

	//Stranky, mezi kterymi prev a next prechazeji.
	public final void show(int firstPage, int lastPage) {
		this.firstPage = firstPage;
		this.lastPage = lastPage;
	}

	public final void viewCard(int cardId) {
		// cardId must be one of cardIds; otherwise position is -1 and names[-1] throws.
		position = CardCodec.indexOf(cardIds, cardId);
		setText(names[position]);
		// show must have set firstPage and lastPage within 0 to 3, the indices of PAGE_NAMES.
		page = firstPage;
		openPage();
	}

	public final void prev() {
		// The pages wrap around: prev on the first page opens the last.
		page = (page == firstPage) ? lastPage : page - 1;
		openPage();
	}

	public final void next() {
		page = (page == lastPage) ? firstPage : page + 1;
		openPage();
	}

	private final void openPage() {
		// The title line comes first, so the page text starts on the second line.
		items = wrapText(PAGE_NAMES[page] + ", позиция " + (position + 1) + "\n" + pages[position][page], 0, 124);
		layout(124, 125, FontManager.glyphHeight(0), FontManager.lineSpacing[0]);
	}
}
