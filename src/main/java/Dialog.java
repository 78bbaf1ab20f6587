/*
 * Shows a scrollable block of text wrapped to 124 pixels, laid out with font 0's line height and
 * gap, plus the title, buttons and scrollbar inherited from TextBox. Each update advances
 * scrolling and then consumes the pending key codes; draw renders lines starting at topIndex. A
 * byte state tracks open and closed.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog extends TextBox {
	private int dialogId;
	private byte state = 0;
	
	private int lineHeight = 0;
	private int lineGap = 0;
	
	//Konstruktor.
	public Dialog(int dialogId, String text) {
		this.lineHeight = FontManager.glyphHeight(0);
		this.lineGap = FontManager.lineSpacing[0];
		
		this.dialogId = dialogId;
		
		this.items = wrapText(text, 0, 124);
		
		this.layout(
			124, 
			125, 
			lineHeight, 
			lineGap
		);
		
		// Set last so update and draw do nothing until layout has finished.
		ready = true;
	}
	
	//Aktualizace.
	public final void update(int currentTime) {
		if (!ready) return;
		
		this.currentTime = currentTime;
		
		// layout resets this to -1, so the first update becomes the time origin of the title
		// animation.
		if (touchStartTime == -1L)
			touchStartTime = this.currentTime;
		
		this.updateScroll();
		// Key codes are reset to a sentinel after handling, so a single press is acted on only
		// once.
		this.handleKey(keyCode1, keyCode2);
		
		//Invaliduje posledni platne kody kvuli TextBoxu.
		keyCode1 = keyCode2 = 0x7FFFFFFA;
	}
	
	//Vykresleni.
	public final void draw(Graphics graphics) {
		if (!ready) return;
		
		//Obecne.
		this.drawText(graphics);
		this.drawButtons(graphics);
		this.drawCursor(graphics);
		
		this.drawItems(graphics, 2, 19, 124, 125, this.topIndex);	
	}
	
	/*
	 * Metody pro dalsi praci s daty.
	 */
	public final int getId() {
		return dialogId;
	}
	
	public final void open() {
		// The state starts at 0, which counts as neither opened nor closed.
		state = 1;
	}
	
	public final void close() {
		state = 2;
	}
	
	public final boolean isOpened() {
		return state == 1;
	}
	
	public final boolean isClosed() {
		return state == 2;
	}
}
