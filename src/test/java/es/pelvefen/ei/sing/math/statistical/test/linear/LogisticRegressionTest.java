package es.pelvefen.ei.sing.math.statistical.test.linear;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With a two-group x, the fitted probabilities are the group proportions: 2 of 8 trues at x = 0 and
 * 6 of 8 at x = 1, so b0 = logit(1/4) = -ln 3 and b1 = logit(3/4) - logit(1/4) = 2 ln 3.
 */
public class LogisticRegressionTest {
	/**
	 * Each weight acts as a count: at x = 0, 2 trues and 6 falses; at x = 1, 6 trues and 2 falses.
	 */
	private static final boolean[] Y = { true, false, true, false };
	private static final int[] WEIGHTS = { 2, 6, 6, 2 };

	@Test
	public void wekaFitterWeightsEachPoint() {
		final double[] coefficients = new WekaLogisticRegressionModelFitter()
			.fit(new double[][] { { 0 }, { 0 }, { 1 }, { 1 } }, Y, WEIGHTS);

		assertEquals(-Math.log(3), coefficients[0], 1e-4);
		assertEquals(2 * Math.log(3), coefficients[1], 1e-4);
	}

	@Test
	public void devianceTestGivesThePValueOfTheDropInDeviance() {
		// Null deviance 32 ln 2, residual -2 (4 ln 1/4 + 12 ln 3/4): G = 4.18599, p = erfc(sqrt(G / 2)).
		// The last point has weight 0 and is left out.
		final UnivariateLogisticRegressionDevianceTest test = new UnivariateLogisticRegressionDevianceTest(
			new double[] { 0, 0, 1, 1, 5 }, new boolean[] { true, false, true, false, true }, new int[] { 2, 6, 6, 2, 0 });

		// This is erfc(sqrt(4.18599 / 2)), the chi-square tail with 1 degree of freedom.
		assertEquals(0.04075951691421234, test.getPvalue(), 1e-6);
	}
}
