/**
 * 16.16 fixed point; the products go through long, so they do not overflow.
 */
public final class IntMath {
	public static final int fixedMul(int a, int b) {
		// 1.5 (98304) times 2 (131072) gives 3 (196608).
		return (int)(((long)a * b) >> 16);
	}

	public static final int fixedDiv(int a, int b) {
		// b must not be zero, or the long division throws ArithmeticException.
		return (int)(((long)a << 16) / b);
	}
}
