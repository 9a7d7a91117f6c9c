/*
 * Builds two class matrices that map each gene to one Boolean per sample, then tests each gene for
 * independence across the two classes with a chi-square test and prints the p-values. It then
 * repeats the run with an FDR correction and prints each gene's p-value and q-value.
 */
import es.pelvefen.ei.sing.math.statistical.StatisticsTestsUtils;
import es.pelvefen.ei.sing.math.statistical.corrections.FDRCorrection;
import es.pelvefen.ei.sing.math.statistical.tests.ChiSquareTestOfIndependence;
import es.pelvefen.ei.sing.math.statistical.tests.TestOfIndependence;

import java.util.HashMap;
import java.util.Map;

/**
 * Tests, for each gene, whether its positive samples depend on the class matrix.
 */
public class Example {
	/**
	 * Passing Map<String, Boolean[]> arguments to a generic varargs method creates a generic
	 * array, which raises the unchecked warning suppressed here.
	 */
	@SuppressWarnings("unchecked")
	public static void main(final String[] args) throws InterruptedException {
		final Map<String, Boolean[]> classMatrix1 = new HashMap<>();
		// Nulls are not counted, so geneA's table is {{1, 5}, {5, 1}} (falses, then trues, one
		// column per class) and geneB's is {{4, 4}, {1, 2}}.
		classMatrix1.put("geneA", new Boolean[] { true, true, true, false, true, true });
		classMatrix1.put("geneB", new Boolean[] { false, false, true, false, null, false });

		final Map<String, Boolean[]> classMatrix2 = new HashMap<>();
		classMatrix2.put("geneA", new Boolean[] { false, true, false, false, false, false });
		classMatrix2.put("geneB", new Boolean[] { false, true, false, false, true, false });

		final TestOfIndependence toi = new ChiSquareTestOfIndependence();

		final Map<String, Double> pValues = StatisticsTestsUtils.multiTest(toi, classMatrix1, classMatrix2);
		System.out.println("p-values: " + pValues);

		final Map<String, TestOfIndependence.Probabilities> probabilities =
			StatisticsTestsUtils.multiTest(toi, new FDRCorrection(), classMatrix1, classMatrix2);
		System.out.println("[p, q] with FDR: " + probabilities);
	}
}
