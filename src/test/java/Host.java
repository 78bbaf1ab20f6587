import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Starts the real Midlet in MicroEmulator's headless host, presses keys through the host and reads
 * the program's classes as the host loaded them. The program's state is static: one start a JVM.
 */
final class Host {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Set by start; get on a class name and call need it first.
	 */
	private static ClassLoader loader;

	//Starts the program, with the test resources on its class path, and waits for the spread with
	//the help dialog taking keys.
	static void start() {
		org.microemu.app.Headless.main(new String[] { "--appclasspath", "target/test-classes", "Midlet" });
		// The program's classes are read through the MIDlet's own loader; the same names loaded by
		// the test's loader would be separate classes with their own static state.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		await("the spread with the help dialog", () -> scene() == 2 && inputMode() == 3);
	}

	//0 ignores keys, 1 the spread, 2 the card viewer, 3 a dialog.
	static int inputMode() {
		// The field is a byte, so the boxed value is a Byte.
		return (Byte) get("GameLoop", "inputMode");
	}

	static int scene() {
		// Element 0 of sceneState is the scene: 2 the spread, 3 the card viewer.
		return ((int[]) get("GameLoop", "sceneState"))[0];
	}

	//Presses and releases a key, leaving the loop a few frames after each.
	static void press(int key) {
		hold(key, 150);
	}

	static void hold(int key, long millis) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		// The pause after release lets the loop see it before the next key.
		sleep(150);
	}

	static void await(String what, BooleanSupplier condition) {
		// Polls every 50 ms and fails after 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); sleep(50)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
		}
	}

	//A static field of one of the program's classes.
	static Object get(String className, String field) {
		try {
			return get(loader.loadClass(className), null, field);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	//A field of one of the program's objects, declared in its class or a superclass.
	static Object get(Object object, String field) {
		return get(object.getClass(), object, field);
	}

	private static Object get(Class<?> type, Object object, String field) {
		try {
			// The field must exist: past Object the type is null and the walk throws
			// NullPointerException.
			for (;; type = type.getSuperclass()) {
				for (Field f : type.getDeclaredFields()) {
					if (f.getName().equals(field)) {
						f.setAccessible(true);
						// For a static field object is null, which Field.get ignores.
						return f.get(object);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	//Calls a public static method of one of the program's classes, found by name. A method handle,
	//since reflection's generated accessors cannot be defined in the host's class loader.
	static Object call(String className, String method, Object... args) {
		try {
			for (Method m : loader.loadClass(className).getDeclaredMethods()) {
				// Only name and argument count are matched; of two overloads with the same count,
				// the first declared one found is taken.
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
				}
			}
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + method);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
