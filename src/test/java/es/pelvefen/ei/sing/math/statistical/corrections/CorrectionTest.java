/*
 * Checks the FDR and Holm-Bonferroni corrections on p-values that include a NaN, which keeps its
 * position and stays NaN.
 */
package es.pelvefen.ei.sing.math.statistical.corrections;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CorrectionTest {
	private static final double NaN = Double.NaN;
	private static final double[] P_VALUES = { 0.01, NaN, 0.04, 0.03, 0.005 };

	@Test
	public void fdrIgnoresNaNUnlessAskedToCountIt() throws InterruptedException {
		final Correction fdr = new FDRCorrection();
		// The correction gets a copy, so the check at the end can show that neither call changes
		// the input array.
		final double[] pValues = P_VALUES.clone();

		// m = 4: ranks 1 to 4 give 0.02, 0.02, 0.04, 0.04 after the running minimum.
		assertArrayEquals(new double[] { 0.02, NaN, 0.04, 0.04, 0.02 }, fdr.correct(pValues), 1e-12);
		// m = 5, the NaN takes rank 5: 0.04 * 5 / 4 = 0.05 and 0.01 * 5 / 2 = 0.025.
		assertArrayEquals(new double[] { 0.025, NaN, 0.05, 0.05, 0.025 }, fdr.correct(pValues, false), 1e-12);
		assertArrayEquals(P_VALUES, pValues, 0.0);
	}

	/**
	 * The NaN is not counted, so m = 4, and the corrected values come back in input order.
	 */
	@Test
	public void holmBonferroniMultipliesByTheTestsLeft() throws InterruptedException {
		// Sorted: 0.005 * 4, 0.01 * 3, 0.02 * 2, 0.04 * 1.
		assertArrayEquals(
			new double[] { 0.03, 0.04, NaN, 0.02, 0.04 },
			new HolmBonferroniCorrection().correct(new double[] { 0.01, 0.02, NaN, 0.005, 0.04 }),
			1e-12
		);
	}
}
