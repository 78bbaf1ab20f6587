import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	//Nahodne cislo od 0 do n-1.
	public static final int nextInt(int n) {
		// n must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}
}
