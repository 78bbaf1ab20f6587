/*
 * Checks the 16.16 helpers on a scroll-bar thumb and on products beyond int range.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntMathTest {
	@Test
	public void fixedPointGivesTheScrollBarsFigures() {
		assertEquals(32768, IntMath.fixedDiv(125, 250));
		// 125 times 32768, shifted right by 16, is 62.5, truncated to 62.
		assertEquals("125 of 250 pixels gives a 62-pixel thumb", 62, IntMath.fixedMul(125, IntMath.fixedDiv(125, 250)));
		assertEquals(-15, IntMath.fixedMul(-30, 32768));
	}

	@Test
	public void largeValuesDoNotOverflow() {
		assertEquals(52428, IntMath.fixedDiv(40000, 50000));
		assertEquals(80000, IntMath.fixedMul(40000, 2 << 16));
	}
}
