import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListCards extends Widget {
	private int[] cardIds;
	
	private Image[] cardImages = new Image[7];
	
	private Image backImage;
	
	private Glyph area;
	
	private int cardWidth, cardHeight;
	
	//Obsahuje pozice karet ve dvojicich.
	private int[] slotBounds = new int[2*7];
	
	//Pocet karet k dispozici.
	private int cardCount;
	
	//Karta, na kterou ukazuje kurzor.
	private int selectedCardId = -1;
	
	//Aktualni cas.
	private int currentTime;
	
	//Indikuje nacteni komponenty.
	private boolean loaded;
	
	//Obsahuje posledni nastaveny platny keyCode.
	private int pendingKey, pendingRelease;
	
	//Rychlost posunu obrazovky ve smeru X a Y, jejich pocatecni casy, offsety a cilove offsety.
	private int velocityX, velocityY;
	private long startTimeX, startTimeY;
	private int startOffsetX, startOffsetY;
	private int targetX, targetY;
	
	//Seznam promennych pro pohyb kurzorem.
	private int anchorX, cursorX;
	private int anchorY, cursorY;
	private int moveOrigin;
	private int moveDuration;
	private int moveSpeed;
	private int moveDirection;
	private byte moveMode;
	private byte moving;
	
	//Maximalni rozmer planu.
	private int boardWidth, boardHeight;
	
	//Skutecna pozice posunu obrazovky.
	private int clampedX, clampedY;
	
	//Konstruktor.
	public ListCards(int[] cardIds) {
		this.cardIds = new int[cardIds.length];
		
		//Kopie cardIds.
		System.arraycopy(cardIds, 0, this.cardIds, 0, cardIds.length);
	}
	
	//Nacteni komponenty.
	public final void load() {
		//Nacte vsechny obrazky karet.
		for (int i = 0; i < cardIds.length; i++)
			cardImages[i] = FontManager.loadImage("/cards/"+cardIds[i]+".png");
		
		//Nacte obrazek zadni strany karty.
		backImage = FontManager.loadImage("/cards/back.png");
		
		cardWidth = backImage.getWidth();
		cardHeight = backImage.getHeight();
		
		/*
		 * Vypocita rozlozeni karet.
		 */
		slotBounds[0] = cardWidth+4;
		slotBounds[1] = 2;
		slotBounds[2] = 2;
		slotBounds[3] = cardHeight+4;
		slotBounds[4] = 2;
		slotBounds[5] = 2*cardHeight+6;
		slotBounds[6] = 2;
		slotBounds[7] = 3*cardHeight+8;
		slotBounds[8] = 2*cardWidth+6;
		slotBounds[9] = 3*cardHeight+8;
		slotBounds[10] = 2*cardWidth+6;
		slotBounds[11] = 2*cardHeight+6;
		slotBounds[12] = 2*cardWidth+6;
		slotBounds[13] = cardHeight+4;
		
		//Vypocita pracovni plochu, ktera je zde dostupna (tzn. cela komponenta).
		area = new Glyph(0, 0, 128, 144);
		
		//Vypocita pocatecni pozici kurzoru (tzn. na prvni kartu).
		cursorX = anchorX = slotBounds[0] + (cardWidth>>1);
		cursorY = anchorY = slotBounds[1] + (cardHeight>>1);
		
		//Vypocita maximalni rozmer planu v pixelech.
		boardWidth = 3*cardWidth+8;
		boardHeight = 4*cardHeight+10;
		
		//Animace pohybu ruky.
		Animation.load("hand.anm3");
		
		this.loaded = true;
	}
	
	//Uvolneni komponenty.
	public final void unload() {
		//Uvolni vsechny obrazky a pole.
		cardIds = null;
		cardImages = null;
		backImage = null;
		area = null;
		slotBounds = null;
		
		Animation.unload("hand.anm3");
	}
	
	//Aktualizace.
	public final void update(int currentTime) {
		if (!loaded) return;
			
		this.currentTime = currentTime;
		
		/*
		 * Obsluha pohybu kurzorem.
		 */
		//Pokud se kurzor pohybuje, posune ho.
		if (moving > 0) moveCursor(this.currentTime, boardWidth, boardHeight, true);
		
		/*
		 * Obsluha posunu obrazovky.
		 */
		int offsetX = cursorX;
		// Both axes follow the cursor, keeping it centred in the visible area where the board
		// allows it.
		int offsetY = cursorY;
		long posCurrentTime = this.currentTime;
		
		//Pozadovana pozice posunu tak, aby byl kurzor uprostred.
		int posX = offsetX - (area.width>>1);
		int posY = offsetY - (area.height>>1);
		
		// Clamp the wanted scroll so the view never leaves the board; with a 128-wide area and
		// three 30-pixel cards the board is 98 wide, so the upper bound goes negative.
		posX = CardCodec.clamp(posX, 0, boardWidth-area.width);
		posY = CardCodec.clamp(posY, 0, boardHeight-area.height);
		
		//Pokud se v X ma posouvat obrazovka, vypocita pozici.
		if (velocityX != 0) {
			targetX = computeEasedOffset(posCurrentTime, startTimeX, startOffsetX, velocityX, 100);
			
			// Stop the eased scroll at the wanted position instead of overshooting it, in either
			// direction.
			if (startOffsetX < posX && targetX > posX)
				targetX = posX;
				
			else if (startOffsetX > posX && targetX < posX)
				targetX = posX;
		}
		
		//Cilova pozice je jina, tudiz je potreba vypocitat velocity.
		if (targetX != posX) {
			int old = velocityX;
			velocityX = computeSpringSpeed(targetX, posX, true);
			
			// Restart the linear run from the current offset only when the speed really changes,
			// otherwise the elapsed time keeps accumulating from the old start.
			if (old != velocityX) {
				startTimeX = posCurrentTime;
				startOffsetX = targetX;
			}
		}
		
		//Zastavi rychlost.
		else velocityX = 0;
		
		//Pokud se v Y ma posouvat obrazovka, vypocita pozici.
		if (velocityY != 0) {
			targetY = computeEasedOffset(posCurrentTime, startTimeY, startOffsetY, velocityY, 100);
			
			if (startOffsetY < posY && targetY > posY)
				targetY = posY;
			
			else if (startOffsetY > posY && targetY < posY)
				targetY = posY;
		}
		
		//Cilova pozice je jina, tudiz je potreba vypocitat velocity.
		if (targetY != posY) {
			int old = velocityY;
			velocityY = computeSpringSpeed(targetY, posY, false);
			
			if (old != velocityY) {
				startTimeY = posCurrentTime;
				startOffsetY = targetY;
			}
		}
		
		//Zastavi rychlost.
		else velocityY = 0;
		
		//Vypocita skutecnou pozici posunu.
		clampedX = CardCodec.clamp(targetX, 0, boardWidth-area.width);
		clampedY = CardCodec.clamp(targetY, 0, boardHeight-area.height);
		
		//Zjisti otevrenou kartu pod kurzorem.
		selectedCardId = -1;
		
		for (int i = 0, pos = 0; i < cardCount; i++, pos += 2)
			if (CardCodec.inRect(slotBounds[pos], 
				slotBounds[pos+1], 
				cardWidth, 
				cardHeight, 
				cursorX, 
				cursorY)) {
				selectedCardId = cardIds[i];
				
				break;
			}
		
		//Pokud se nepodarilo nic najit, testuje prvni neotevrenou kartu.
		if (selectedCardId == -1 && cardCount < 7) {
			// Slot positions are stored as x,y pairs, so slot n starts at index 2n.
			int slot = cardCount << 1;
			
			if (CardCodec.inRect(slotBounds[slot], 
				slotBounds[slot+1],
				cardWidth,
				cardHeight,
				cursorX,
				cursorY)) {
				selectedCardId = cardIds[cardCount];
			}
		}
		
		//Nastavi keyCode a releasedKey.
		int keyCode = pendingKey;
		int releasedKey = pendingRelease;
		
		/*
		 * Obsluha klavesnice.
		 */
		//Pohyb kurzorem sikmo.
		if (keyCode == Canvas.KEY_NUM1) {
			startMove(this.currentTime, 3, 1000, 100);
			moveMode = 1;
		}
		
		if (keyCode == Canvas.KEY_NUM3) {
			startMove(this.currentTime, 4, 1000, 100);
			moveMode = 1;
		}
		
		// The diagonal keys reuse the horizontal directions; moveMode then adds the vertical part,
		// 1 for up and 2 for down.
		if (keyCode == Canvas.KEY_NUM7) {
			startMove(this.currentTime, 3, 1000, 100);
			moveMode = 2;
		}
		
		if (keyCode == Canvas.KEY_NUM9) {
			startMove(this.currentTime, 4, 1000, 100);
			moveMode = 2;
		}
		
		//Pohyb kurzorem vodorovne a svisle.
		if (keyCode == Canvas.KEY_NUM4)
			startMove(this.currentTime, 3, 1000, 100);
		
		if (keyCode == Canvas.KEY_NUM6)
			startMove(this.currentTime, 4, 1000, 100);
		
		if (keyCode == Canvas.KEY_NUM2)
			startMove(this.currentTime, 1, 1000, 100);
		
		if (keyCode == Canvas.KEY_NUM8)
			startMove(this.currentTime, 2, 1000, 100);
		
		/*
		 * Samotny pohyb kurzorem.
		 */
		if ((keyCode == Canvas.KEY_NUM2||
				keyCode == Canvas.KEY_NUM4||
				keyCode == Canvas.KEY_NUM6||
				keyCode == Canvas.KEY_NUM8||
				keyCode == Canvas.KEY_NUM1||
				keyCode == Canvas.KEY_NUM3||
				keyCode == Canvas.KEY_NUM7||
				keyCode == Canvas.KEY_NUM9)&&(moving > 0)) 
				moveCursor(currentTime, boardWidth, boardHeight, true);
		
		//Po uvolneni klavesy odpovidajici aktualnimu smeru zastavi kurzor.
		if ((releasedKey == Canvas.KEY_NUM2&&
			moveDirection == 1&&
			moveMode == 0) ||
			(releasedKey == Canvas.KEY_NUM4&&
			moveDirection == 3&&
			moveMode == 0) ||
			(releasedKey == Canvas.KEY_NUM6&&
			moveDirection == 4&&
			moveMode == 0) ||
			(releasedKey == Canvas.KEY_NUM8&&
			moveDirection == 2&&
			moveMode == 0) ||
			(releasedKey == Canvas.KEY_NUM1&&
			moveDirection == 3&&
			moveMode == 1) ||
			(releasedKey == Canvas.KEY_NUM3&&
			moveDirection == 4&&
			moveMode == 1) ||
			(releasedKey == Canvas.KEY_NUM7&&
			moveDirection == 3&&
			moveMode == 2) ||
			(releasedKey == Canvas.KEY_NUM9&&
			moveDirection == 4&&
			moveMode == 2)) {
			anchorX = cursorX;
			anchorY = cursorY;
			
			moving = 0;
			moveMode = 0;
		}
			
		/*
		 * Konec metody update.
		 */
		//Invaliduje keyCode.
		pendingRelease = pendingKey = 0x7FFFFFFA;
	}
	
	//Vykresleni.
	public final void draw(Graphics graphics) {
		if (!loaded) return;
		
		//Pocatek vykreslovani posunuty o aktualni posun obrazovky.
		int originX = area.x - clampedX;
		int originY = area.y - clampedY;
		
		int offX = originX, offY = originY;
		Glyph clip;
		Animation animation;
		
		/*
		 * Vykresli karty.
		 */
		for (int i = 0; i < cardIds.length; i++) {
			// Each card is drawn under the component clip, then the caller's clip is restored
			// before glyphs are drawn.
			int posX = offX + slotBounds[i<<1];
			int posY = offY + slotBounds[(i<<1)+1];
			
			//Ulozi aktualni hranice vykreslovani.
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			
			graphics.setClip(area.x, area.y, area.width, area.height);
			
			if (i < cardCount) graphics.drawImage(cardImages[i], posX, posY, Graphics.TOP | Graphics.LEFT);
			
			else graphics.drawImage(backImage, posX, posY, Graphics.TOP | Graphics.LEFT);
			
			//Obnovi hranice.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			
			/*
			 * Hodnoty slotu.
			 */
			clip = FontManager.saveClip();
			
			FontManager.restoreClip(area);
			
			// Glyph index picks the label: opened cards use the 301 range, the next card to open
			// the 101 range, the other backs the 201 range.
			int index = i+301;
			
			if (i < cardCount) {
				posX += cardWidth-3-fontData.glyphs[index].width;
				posY += 3;
				
				FontManager.drawGlyph(graphics, fontData, index, false, posX, posY);
			}
			
			else {
				if (i == cardCount)
					index = i+101;
				
				else index = i+201;
				
				posX += (cardWidth-fontData.glyphs[index].width)>>1;
				posY += (cardHeight-fontData.glyphs[index].height)>>1;
				
				FontManager.drawGlyph(graphics, fontData, index, false, posX, posY);
			}
			
			FontManager.restoreClip(clip);
		}
		
		//Vykresli ukazovatko.
		int pointerX = cursorX + offX;
		int pointerY = cursorY + offY;
		
		clip = FontManager.saveClip();
		
		FontManager.restoreClip(area);
		
		if (selectedCardId == -1)
			FontManager.drawGlyph(graphics, fontData, 9, false, pointerX, pointerY);
		
		else {
			animation = Animation.getSequence("hand.anm3", "active");
			
			if (animation != null)
				Animation.paint(graphics, 
					animation,
					false,
					pointerX,
					pointerY,
					currentTime,
					-1L,
					true,
					false);
		}
		
		FontManager.restoreClip(clip);
		
		/*
		 * Vykresleni GUI komponenty.
		 */
		//Pokud lze otevrit dalsi kartu.
		if (cardCount < 7)
			FontManager.drawGlyph(graphics, fontData, 8, false, 2, 159-fontData.glyphs[8].height);
		
		//Pokud obrazovka muze projit nahoru.
		if (clampedY != 0)
			FontManager.drawGlyph(graphics, fontData, 4, false, 60, 151-fontData.glyphs[4].height);
		
		//Pokud muze obrazovka projit dolu.
		if (clampedY+area.height != boardHeight)
			FontManager.drawGlyph(graphics, fontData, 5, false, 60, 159-fontData.glyphs[5].height);
	}
	
	/*
	 * Metody pro dalsi praci s daty.
	 */
	public final int getSelectedCardId() {
		return selectedCardId;
	}
	
	public final void nextCard() {
		// At most seven cards can be opened; extra calls are ignored.
		if (cardCount+1 <= 7) {
			cursorX = slotBounds[cardCount<<1] + (cardWidth>>1);
			cursorY = slotBounds[(cardCount<<1)+1] + (cardHeight>>1);
			
			++cardCount;
		}
	}
	
	public final boolean cardOpened(int cardId) {
		for (int i=0; i < cardCount; i++) if (cardIds[i] == cardId) return true;
		
		return false;
	}
	
	public final void openCard(int cardId) {
		if (cardCount+1 <= 7) ++cardCount;
	}
	
	public final void updateKeys(int keyCode, int releasedKey) {
		this.pendingKey = keyCode;
		this.pendingRelease = releasedKey;
	}
	
	/*
	 * Soukrome pomocne metody.
	 */
	//Vypocita posun linearne podle uplynuleho casu.
	private final static int computeEasedOffset(long time,
		long originTime,
		int originOffset,
		int velocity,
		int percent) {
		// Offset grows by percent pixels for every velocity time units; a negative velocity moves
		// backwards. A zero velocity would divide by zero, so callers check it first.
		return (int)(originOffset+(time-originTime)*percent/velocity);
	}
	
	//Vypocita posun linearne podle uplynuleho casu.
	private final static int computeScaledOffset(long time, long originTime, int duration, int maximum) {
		// For 1000 time units and a maximum of 100, the cursor moves one pixel every 10 units.
		return (int)((time-originTime)*maximum/duration);
	}
	
	//Spocita rychlost posunu obrazovky smerem k cili.
	private final int computeSpringSpeed(int offset, int target, boolean horizontal) {
		int speed = 0;
		
		int direction = (offset > target)? -1 : 1;
		
		//Pocita deltu.
		int delta = Math.abs(target-offset);
		
		//Nastavi toleranci, u okraju mensi.
		int space = 2;
		
		// The tolerance drops to one pixel near the board edges so the view can actually reach
		// them.
		if (horizontal&&(target < space||
			target > boardWidth-area.width-space)) space = 1;
		
		if (!horizontal&&(target < space||
			target > boardHeight-area.height-space)) space = 1;
		
		//Spocita celkovou vzdalenost posunu obrazu.
		int deltaMax = (horizontal)? area.width>>1 : area.height>>1;
		
		//Spocita rychlost posunu obrazu podle vzdalenosti od cile.
		if (delta < space)
			speed = 0;
		
		else if (delta > deltaMax)
			speed = 600;
		
		else speed = 1800-IntMath.fixedMul(1200, 
				IntMath.fixedDiv(delta, deltaMax));
		
		//Znamenko podle smeru.
		speed *= direction;
		
		return speed;
	}
	
	//Spusti pohyb kurzoru.
	private final void startMove(int currentTime, int moveDirection, int duration, int maximum) {
		this.moveDirection = moveDirection;
		this.anchorX = cursorX;
		this.anchorY = cursorY;
		this.moveOrigin = currentTime;
		// Duration and speed always take fixed values; the arguments passed in are ignored.
		this.moveDuration = 1000;
		this.moveSpeed = 100;
		this.moving = 1;
		this.moveMode = 0;
	}
	
	//Pohne kurzorem, pokud existuje smer.
	private final void moveCursor(int currentTime, int boardWidth, int boardHeight, boolean isMaintained) {
		int offset;
		
		if (moveDirection == 3||
			moveDirection == 4) {
			offset = computeScaledOffset(currentTime, moveOrigin, moveDuration, moveSpeed);
			cursorX = anchorX+(moveDirection == 3? -offset : offset);
			// The cursor stays on the board, at most 6 pixels short of the far edge.
			cursorX = CardCodec.clamp(cursorX, 0, boardWidth-6);
		}
		
		// A diagonal mode moves the Y axis even though the direction is horizontal.
		if (moveDirection == 1||
			moveDirection == 2||
			moveMode == 1||
			moveMode == 2) {
			offset = computeScaledOffset(currentTime, moveOrigin, moveDuration, moveSpeed);
			cursorY = anchorY+(moveDirection == 1||moveMode == 1? -offset : offset);
			cursorY = CardCodec.clamp(cursorY, 0, boardHeight-6);
		}
	}
}
