/*
 * Checks that StatisticsTestsUtils turns the per-key Boolean vectors of several class matrices
 * into one contingency table per key and tests it. It also checks that the corrected form corrects
 * over all keys together, that malformed inputs are rejected, that map-based correction keeps keys
 * and NaNs, and that binary vectors are counted into tables.
 */
package es.pelvefen.ei.sing.math.statistical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import es.pelvefen.ei.sing.math.statistical.corrections.Correction;
import es.pelvefen.ei.sing.math.statistical.corrections.FDRCorrection;
import es.pelvefen.ei.sing.math.statistical.tests.ChiSquareTestOfIndependence;
import es.pelvefen.ei.sing.math.statistical.tests.TestOfIndependence;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StatisticsTestsUtilsTest {
	private final TestOfIndependence chi = new ChiSquareTestOfIndependence();

	private static Map<String, Boolean[]> map(final Boolean[] geneA, final Boolean[] geneB) {
		final Map<String, Boolean[]> map = new HashMap<>();
		map.put("geneA", geneA);
		map.put("geneB", geneB);
		return map;
	}

	private static Map<String, Boolean[]> classMatrix1() {
		return map(new Boolean[] { true, true, true, null, true }, new Boolean[] { false, false, true, false, false });
	}

	private static Map<String, Boolean[]> classMatrix2() {
		return map(new Boolean[] { false, false, true, false }, new Boolean[] { false, true, null, false });
	}

	@Test
	@SuppressWarnings("unchecked")
	public void multiTestTestsOneTablePerKeyWithoutNulls() throws InterruptedException {
		// Counting falses, then trues, and skipping nulls, geneA has 0 and 4 in class 1 and 3 and
		// 1 in class 2, hence {{0, 3}, {4, 1}}.
		final double pA = chi.test(new int[][] { { 0, 3 }, { 4, 1 } });
		// geneB has 4 falses and 1 true in class 1, and 2 falses and 1 true in class 2 once the
		// null is dropped.
		final double pB = chi.test(new int[][] { { 4, 2 }, { 1, 1 } });

		final Map<String, Double> pValues = StatisticsTestsUtils.multiTest(chi, classMatrix1(), classMatrix2());

		assertEquals(2, pValues.size());
		assertEquals(pA, pValues.get("geneA"), 0.0);
		assertEquals(pB, pValues.get("geneB"), 0.0);

		final Correction fdr = new FDRCorrection();
		// The q-values come from correcting pA and pB together, so each key's q-value depends on
		// the other key's p-value.
		final double[] qValues = fdr.correct(new double[] { pA, pB });
		final Map<String, TestOfIndependence.Probabilities> probabilities =
			StatisticsTestsUtils.multiTest(chi, fdr, classMatrix1(), classMatrix2());

		assertEquals(pA, probabilities.get("geneA").getPValue(), 0.0);
		assertEquals(qValues[0], probabilities.get("geneA").getQValue(), 0.0);
		assertEquals(pB, probabilities.get("geneB").getPValue(), 0.0);
		assertEquals(qValues[1], probabilities.get("geneB").getQValue(), 0.0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void multiTestRejectsMalformedClassMatrices() {
		final Map<String, Boolean[]> otherKeys = new HashMap<>();
		otherKeys.put("geneA", new Boolean[] { true });
		final Map<String, Boolean[]> empty = map(new Boolean[0], new Boolean[0]);
		final Map<String, Boolean[]> ragged = map(new Boolean[] { true, false }, new Boolean[] { true });

		// Each case below is rejected: no class matrix, a single one, differing key sets, vectors
		// with no samples, and vectors of different length within one class matrix.
		assertThrows(IllegalArgumentException.class, () -> StatisticsTestsUtils.multiTest(chi));
		assertThrows(IllegalArgumentException.class, () -> StatisticsTestsUtils.multiTest(chi, classMatrix1()));
		assertThrows(IllegalArgumentException.class,
			() -> StatisticsTestsUtils.multiTest(chi, new FDRCorrection(), classMatrix1(), otherKeys));
		assertThrows(IllegalArgumentException.class, () -> StatisticsTestsUtils.multiTest(chi, classMatrix1(), empty));
		assertThrows(IllegalArgumentException.class, () -> StatisticsTestsUtils.multiTest(chi, ragged, classMatrix2()));
	}

	@Test
	public void correctGivesTheQValueOfEachKey() throws InterruptedException {
		final Map<String, Double> pValues = new HashMap<>();
		pValues.put("a", 0.01);
		pValues.put("b", 0.04);
		pValues.put("c", Double.NaN);

		final Map<String, Double> qValues = StatisticsTestsUtils.correct(new FDRCorrection(), pValues);

		// FDR leaves out the NaN, so m = 2: 0.01 * 2 / 1 = 0.02 and 0.04 * 2 / 2 = 0.04, while key
		// c stays NaN.
		assertEquals(0.02, qValues.get("a"), 1e-12);
		assertEquals(0.04, qValues.get("b"), 1e-12);
		assertEquals(Double.NaN, qValues.get("c"), 0.0);
	}

	@Test
	public void buildsTablesFromBinaryVectors() {
		assertArrayEquals(new int[] { 2, 1 }, StatisticsTestsUtils.binaryVectorToNegPos(new Boolean[] { false, null, true, false }));

		final boolean[] vector = { true, false, false, true, true };
		// The sizes split the vector into classes of 2 and 3 samples: {true, false} gives 1 false
		// and 1 true, and {false, true, true} gives 1 false and 2 trues.
		assertArrayEquals(
			new int[][] { { 1, 1 }, { 1, 2 } },
			StatisticsTestsUtils.binaryVectorToMatrix(vector, new int[] { 2, 3 })
		);
		// Sizes that sum to 4 do not cover the 5 elements.
		assertThrows(IllegalArgumentException.class, () -> StatisticsTestsUtils.binaryVectorToMatrix(vector, new int[] { 2, 2 }));
	}
}
