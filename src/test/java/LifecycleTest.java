/*
 * Runs pause, resume and destroy through MicroEmulator's MIDlet access: resuming keeps the same
 * loop thread, and destroying ends the loop, clears the program's references and lets the thread
 * die within five seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {
	@Test
	public void pauseAndResumeKeepTheLoopAndDestroyStopsAndFreesIt() throws Exception {
		Host.start();
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		Object thread = Host.get("Midlet", "gameThread");
		access.pauseApp();
		access.startApp();
		assertSame("resuming starts no second loop", thread, Host.get("Midlet", "gameThread"));
		assertTrue(((Thread) thread).isAlive());
		access.destroyApp(true);
		assertTrue((Boolean) Host.get("GameLoop", "finished"));
		assertNull(Host.get("Midlet", "gameThread"));
		assertNull(Host.get("Midlet", "game"));
		assertNull(Host.get("GameLoop", "cardViewer"));
		((Thread) thread).join(5000);
		assertFalse(((Thread) thread).isAlive());
	}
}
