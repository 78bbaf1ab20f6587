import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextBox extends Widget {
	/*
	 * Konstanty pro obsluhu scrollbaru.
	 */
	//Vzdalenost mezi opetovanim uzivatelskeho vstupu.
	private final static int REPEAT_INTERVAL = 100;
	
	//Pocet polozek v plne vyskladanem textu.
	private int visibleCount;
	private int visibleEnd;
	
	//Seznam vsech relevantnich radku.
	protected String[] items;
	
	//Cas posledniho opakovaneho posunu.
	private long lastRepeatTime = -1;
	
	//Casy stisku a uvolneni klavesy.
	private long pressTime = -1;
	private long releaseTime = -1;
	
	//Aktualni cas.
	protected int currentTime;
	
	//Pozice a vyska posuvniku.
	private int thumbY;
	private int thumbHeight;
	
	//Offsety pro vykreslovani.
	private int itemOffset, altItemOffset;
	private int itemX;
	private int centerOffset;
	
	//Vnitrni promenne kontrolujici animaci a kontrolky.
	private int scrollDirection;
	protected int topIndex;
	private int scrollIndex;
	
	//Hlavni tlacitka pod GUI a text.
	private String text;
	private int textOffset;
	private int leftButtonId, rightButtonId;
	
	//Cas prvni aktualizace, od ktereho se odviji animace titulku.
	protected long touchStartTime = -1;
	
	//Indikuje nastaveni platnosti komponenty.
	protected boolean ready;
	
	//Obsluhuje keyCody.
	protected int keyCode1, keyCode2;
	private int keyState;
	
	//Vykresli text.
	protected final void drawText(Graphics graphics) {
		if (text != null) FontManager.drawAlignedText(graphics, 
			text, 
			1, 
			(int)(currentTime - touchStartTime), 
			15, 
			true, 
			false, 
			14 + textOffset, 
			2, 
			100, 
			FontManager.glyphHeight(1));
	}
	
	//Vykresli tlacitka.
	protected final void drawButtons(Graphics graphics) {
		if (leftButtonId != 0) FontManager.drawGlyph(graphics, 
			fontData, 
			leftButtonId, 
			false, 
			4, 
			157 - fontData.glyphs[leftButtonId].height);
		
		if (rightButtonId != 0) FontManager.drawGlyph(graphics, 
			fontData, 
			rightButtonId, 
			false, 
			124 - fontData.glyphs[rightButtonId].width, 
			157 - fontData.glyphs[rightButtonId].height);
	}
	
	//Vykresli posuvnik.
	protected final void drawCursor(Graphics graphics) {
		graphics.setColor(0xA09287);
		graphics.fillRect(127, 
			19+thumbY, 
			1, 
			thumbHeight);
	}
	
	//Nastavi IDs tlacitek.
	protected final void setButtonIds(int leftButtonId, int rightButtonId) {
		this.leftButtonId = leftButtonId;
		this.rightButtonId = rightButtonId;
	}
	
	//Vnitrni metoda pro nastaveni textu.
	protected final void setText(String text) {
		this.text = (text != null)? text : "";
		this.textOffset = 0;
		
		//Zjisti sirku textu.
		int width = FontManager.stringWidth(this.text, 1);
		
		//Vypocita offset textu.
		if (100 >= width) this.textOffset = (100 - width)>>1;
	}
	
	//Vnitrni metoda pro vypocet layoutu.
	protected final void layout(int screenWidth, 
		int screenHeight, 
		int itemHeight, 
		int itemGap) {
		final int MAX_INDEX = 125;
		
		int displayHeight = items.length*itemHeight + 
			(items.length-1)*itemGap;
		
		visibleEnd = visibleCount = items.length;
		thumbY = 0;
		itemOffset = altItemOffset = 0;
		centerOffset = 0;
		itemX = scrollDirection = topIndex = scrollIndex = 0;
		
		//Resetuje vnitrni promenne.
		lastRepeatTime = pressTime = releaseTime = -1;
		touchStartTime = -1;
		
		//Zjisti, zda se text nevejde na obrazovku.
		if (displayHeight > MAX_INDEX) {
			// Adding one gap lets the last full line fit without its trailing gap; for 10-pixel
			// lines with 2-pixel gaps, 127/12 gives 10 full lines, and the remainder of 7 is
			// larger than the gap, so 11 lines are partly visible.
			visibleCount = MAX_INDEX + itemGap;
			
			int remainder = visibleCount % (itemHeight + itemGap);
			
			//Vypocita pocet radku, ktere se vejdou do obrazovky, vcetne castecne viditelneho.
			if (remainder > 0) {
				if (remainder > itemGap) {
					visibleCount /= (itemHeight + itemGap);
					visibleEnd = visibleCount + 1;
				}
				
				else {
					visibleCount /= (itemHeight + itemGap);
					visibleEnd = visibleCount;
				}
			}
			
			else {
				visibleCount /= (itemHeight + itemGap);
				visibleEnd = visibleCount;
			}
			
			// Pixels by which the visible lines overrun 125; a positive value is stored negated,
			// meaning the bottom line is cut.
			itemOffset = visibleEnd*itemHeight + 
				(visibleEnd-1)*itemGap - 
				MAX_INDEX;
			
			// A shortfall moves into altItemOffset instead, so itemOffset stays at zero.
			if (itemOffset > 0) itemOffset = -itemOffset;
			
			else if (itemOffset < 0) {
				altItemOffset = itemOffset;
				itemOffset = 0;
			}
			
			// Thumb length is in proportion to the visible part; 125 of 250 pixels gives a
			// 62-pixel thumb.
			thumbHeight = IntMath.fixedMul(MAX_INDEX, IntMath.fixedDiv(MAX_INDEX, displayHeight));
		}
		
		//Programu se podarilo umistit vsechny radky na jednu obrazovku.
		else {
			centerOffset = (MAX_INDEX-displayHeight)>>1;
			thumbHeight = MAX_INDEX;
			
			// A single line that fits is centred horizontally.
			if (items.length == 1) itemX = (124-FontManager.stringWidth(items[0], 0))>>1;
		}
	}
	
	//Vnitrni metoda pro scroller.
	protected final void updateScroll() {
		if (pressTime == -1) return;
		
		final int MAX_INDEX = 125;
		
		boolean singleTap = false;
		
		//Klavesa uz byla uvolnena: po dlouhem stisku konci, jinak provede jeden krok.
		if (releaseTime != -1) {
			// A press held for 100 or more time units has already repeat-scrolled, so its release
			// only stops the scrolling; a shorter press still scrolls one step.
			if (releaseTime-pressTime >= 100) {
				scrollDirection = 0;
				pressTime = -1;
				
				return;
			}
			
			singleTap = true;
		}
		
		else {
			// While the key is held, scrolling repeats at most once every 100 time units.
			if (currentTime - lastRepeatTime < REPEAT_INTERVAL) return;
			
			lastRepeatTime = currentTime;
		}
		
		int itemHeight;
		
		//Zjisti, zda smer posouvani je nad nulou; tzn. DOWN.
		if (scrollDirection > 0) {
			//Muze se vubec posunout?
			if (scrollIndex+visibleCount < items.length) {
				//Kontroluje topIndex pro plynuly pohyb.
				if (scrollIndex+visibleCount >= topIndex+visibleCount) {
					// Once the selection would pass the last visible line, the window moves so the
					// partly cut line becomes fully shown.
					topIndex = scrollIndex+visibleCount-visibleEnd + 1;
					
					//Pro dobre zobrazeni scrollbaru je nastavit offsety, tedy vzdy kladne hodnoty.
					itemOffset = Math.abs(itemOffset);
					altItemOffset = Math.abs(altItemOffset);
					
					//Nastavi pocatecni Y thumbu.
					itemHeight = FontManager.glyphHeight(0);
					
					int itemGap = FontManager.lineSpacing[0];
					
					int displayHeight = items.length*itemHeight + 
						(items.length-1)*itemGap;
					
					if (altItemOffset == 0) setCursorY(IntMath.fixedMul(MAX_INDEX, 
						IntMath.fixedDiv(topIndex*(itemHeight + itemGap) + itemOffset, 
						displayHeight)));
					
					else setCursorY(IntMath.fixedMul(MAX_INDEX, 
						IntMath.fixedDiv(topIndex*(itemHeight + itemGap) - altItemOffset, 
						displayHeight)));
				}
				
				scrollIndex++;
			}
		}
		
		//Zjisti, zda smer posouvani je pod nulou, tzn. UP.
		else if (scrollDirection < 0) {
			//Muze se vubec posunout?
			if (scrollIndex-1 >= 0) {
				//Kontroluje topIndex pro plynuly pohyb.
				if (scrollIndex-1 < topIndex+1) {
					//Nastavi pocatecni Y thumbu.
					itemHeight = FontManager.glyphHeight(0);
					
					int itemGap = FontManager.lineSpacing[0];
					
					int displayHeight = items.length*itemHeight + 
						(items.length-1)*itemGap;
					
					// The thumb is placed first from the new selection, then again from topIndex
					// only when there is no shortfall offset.
					if (scrollIndex-1 != topIndex) {
						altItemOffset = -Math.abs(altItemOffset);
						setCursorY(IntMath.fixedMul(MAX_INDEX, 
							IntMath.fixedDiv((scrollIndex-1)*(itemHeight + itemGap), 
							displayHeight)));
					}
					
					topIndex = scrollIndex - 1;
					
					//Pro dobre zobrazeni scrollbaru je nastavit offsety, tedy vzdy zaporne hodnoty.
					itemOffset = -Math.abs(itemOffset);
					
					if (altItemOffset == 0) setCursorY(IntMath.fixedMul(MAX_INDEX, 
						IntMath.fixedDiv(topIndex*(itemHeight + itemGap), displayHeight)));
				}
				
				
				scrollIndex--;
			}
		}
		
		//Resetuje hodnotu scrollDir a vnitrni indikatory.
		if (singleTap) {
			scrollDirection = 0;
			pressTime = -1;
		}
	}
	
	//Vykresli polozky.
	protected final void drawItems(Graphics graphics, int x, int y, int width, int height, int startIndex) {
		int itemHeight = FontManager.glyphHeight(0);
		
		byte itemGap = FontManager.lineSpacing[0];
		
		//Vykresli jednotlive polozky seznamu.
		if (centerOffset == 0) {
			int itemY = 19;
			
			for (int i = startIndex; i < items.length && itemY < 144; i++) {
				// The first line is cut at the top when scrolled down; the last line is cut at the
				// bottom when it would pass y 144.
				if ((itemOffset > 0&&i == startIndex)||(itemOffset < 0&&itemY + itemHeight > 144)) {
					//Vykresli castecne viditelnou polozku.
					if (itemOffset > 0) {
						int itemEndHeight = itemY - itemOffset;
						
						FontManager.drawTextClipped(graphics, 
							2+itemX, 
							itemEndHeight, 
							items[i], 
							0, 
							2, 
							itemY, 
							124, 
							itemHeight - itemOffset);
					}
					
					else if (itemOffset < 0) {
						int itemEndHeight = itemY;

						FontManager.drawTextClipped(graphics, 
							2+itemX, 
							itemEndHeight, 
							items[i],
							0, 
							2, 
							itemEndHeight, 
							124,
							itemHeight + itemOffset);
					}
				}
				
				else {
					int itemEndHeight = itemY;
					
					if (altItemOffset > 0)
						itemEndHeight = itemY + altItemOffset;
					
					else if (altItemOffset == 0&&itemOffset > 0)
						itemEndHeight = itemY - itemOffset;
					
					FontManager.drawTextClipped(graphics, 
						2+itemX, 
						itemEndHeight, 
						items[i], 
						0, 
						2, 
						itemEndHeight, 
						124, 
						itemHeight);
				}
				
				itemY += itemHeight + itemGap;
			}
		}
		
		//Vykresli vsechny polozky pouze na stredu.
		else {
			int itemY = 19+centerOffset;
			
			for (int i = startIndex; i < items.length; i++) {
				FontManager.drawTextClipped(graphics, 
					2+itemX, 
					itemY, 
					items[i], 
					0, 
					2, 
					itemY, 
					124, 
					itemHeight);
					
				itemY += itemHeight + itemGap;
			}
		}
	}
	
	//Nastavi pozici posuvniku tak, aby nepresahl spodni okraj.
	private final void setCursorY(int itemEndHeight) {
		// Keeps the thumb's bottom within the 125-pixel track.
		if (itemEndHeight+thumbHeight > 125)
			thumbY = (itemEndHeight - (itemEndHeight+thumbHeight - 125));
		
		else thumbY = itemEndHeight;
	}
	
	//Nastavi klavesove kody.
	protected final void setKeyCodes(int keyCode1, int keyCode2) {
		this.keyCode1 = keyCode1;
		this.keyCode2 = keyCode2;
	}
	
	//Zpracuje klavesy z vnejsku.
	protected final void handleKey(int keyCode, int prevKeyCode) {
		/*
		 * Provede scrollovani obrazovky.
		 */
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			keyState = 1;
			
			releaseTime = -1;
			pressTime = lastRepeatTime = currentTime;
			scrollDirection = -1;
			break;
			
		case Canvas.KEY_NUM8:
			keyState = 2;
			
			releaseTime = -1;
			pressTime = lastRepeatTime = currentTime;
			scrollDirection = 1;
			break;
		}
		
		// Releasing the same key that started the scroll records the release time used by
		// updateScroll.
		if ((prevKeyCode == Canvas.KEY_NUM2&&
			keyState == 1)||(prevKeyCode == Canvas.KEY_NUM8&&
			keyState == 2)) releaseTime = currentTime;
	}
	
	//Rozdeli text na jednotlive radky.
	protected final static String[] wrapText(String string, int initialX, int initialWidth) {
		string = CardCodec.replaceTabs(string, '\t', "  ");
		
		// The initial x and width passed in are ignored; wrapping always uses 0 and 124.
		return FontManager.wrapText(string, 0, 124);
	}
}
