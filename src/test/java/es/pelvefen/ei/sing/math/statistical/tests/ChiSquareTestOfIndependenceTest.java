/*
 * Checks the chi-square p-value for a plain table, a table with an all-zero row and an independent
 * table, in input order for both multiTest forms. It also checks how the p-values pair with
 * Holm-Bonferroni q-values.
 */
package es.pelvefen.ei.sing.math.statistical.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.pelvefen.ei.sing.math.statistical.corrections.HolmBonferroniCorrection;

import java.util.Arrays;

import org.junit.Test;

public class ChiSquareTestOfIndependenceTest {
	// Expected counts 12, 18, 28, 42 give a chi-square of 0.79365 and, with 1 d.f., p = erfc(sqrt(chi / 2)).
	private static final int[][] TABLE = { { 10, 20 }, { 30, 40 } };
	private static final double P_TABLE = 0.3729984836134871;
	/**
	 * An all-zero row gives zero expected counts, so the chi-square and its p-value are NaN.
	 */
	private static final int[][] ZERO_ROW = { { 0, 0 }, { 3, 4 } };
	/**
	 * Identical rows equal their expected counts, so the chi-square is 0 and p is 1.
	 */
	private static final int[][] INDEPENDENT = { { 2, 4 }, { 2, 4 } };

	@Test
	public void testGivesTheAsymptoticPValueInInputOrder() throws InterruptedException {
		final ChiSquareTestOfIndependence toi = new ChiSquareTestOfIndependence();

		assertEquals(P_TABLE, toi.test(TABLE), 1e-9);
		
		final double[] expected = { P_TABLE, Double.NaN, 1.0 };
		assertArrayEquals(expected, toi.multiTest(TABLE, ZERO_ROW, INDEPENDENT), 1e-9);
		assertArrayEquals(expected, toi.multiTest(Arrays.asList(TABLE, ZERO_ROW, INDEPENDENT)), 1e-9);
	}

	@Test
	public void correctedMultiTestPairsEachPValueWithItsQValue() throws InterruptedException {
		final TestOfIndependence.Probabilities[] probabilities = new ChiSquareTestOfIndependence()
			.correctedMultiTest(new HolmBonferroniCorrection(), Arrays.asList(TABLE, INDEPENDENT));

		assertEquals(2, probabilities.length);
		assertEquals(P_TABLE, probabilities[0].getPValue(), 1e-9);
		// Holm-Bonferroni with two tests doubles the smaller p-value, and 1.0 times 1 stays 1.0.
		assertEquals(2 * P_TABLE, probabilities[0].getQValue(), 1e-9);
		assertEquals(1.0, probabilities[1].getPValue(), 1e-9);
		assertEquals(1.0, probabilities[1].getQValue(), 1e-9);
		// A Probabilities prints as [p, q].
		assertEquals("[1.0, 1.0]", probabilities[1].toString());
	}
}
