import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	//Hlavni smycka hry.
	private static GameLoop game;
	
	//Vlakno hry.
	private static Thread gameThread;
	
	//Konstruktor.
	public Midlet() {
		//Inicializace hry.
		game = new GameLoop(this);
	}
	
	//Spusteni aplikace.
	protected final void startApp() {
		//Pokud vlakno neexistuje, tak vytvori nove. Jinak jen obnovi hru.
		if (gameThread == null) {
			// A new loop is created on every fresh start, replacing the one made in the
			// constructor.
			game = new GameLoop(this);
			gameThread = new Thread(game);
			
			gameThread.start();
		}
		
		else game.showNotify();
	}
	
	//Pozastaveni aplikace.
	protected final void pauseApp() {
		if (gameThread != null) game.hideNotify();
	}
	
	//Ukonceni aplikace.
	protected final void destroyApp(boolean unconditional) {
		try {
			if (gameThread != null) {
				// Blocks until the loop thread reports it has stopped before releasing the
				// references; any exception here is ignored so notifyDestroyed always runs.
				GameLoop.requestQuit(false);
				
				while(!GameLoop.isFinished()) Thread.sleep(50);
				
				clear();
			}
		}
		
		catch (Exception ex) {}
		
		notifyDestroyed();
	}
	
	//Vyprazdni vlakna a hry.
	public final static void clear() {
		gameThread = null;
		game = null;
	}
}
