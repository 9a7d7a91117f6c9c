/*
 * Checks that each call that declares InterruptedException throws it when started on a thread that
 * is already interrupted.
 */
package es.pelvefen.ei.sing.math.statistical;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import es.pelvefen.ei.sing.math.statistical.corrections.FDRCorrection;
import es.pelvefen.ei.sing.math.statistical.tests.CachedRandomizationTestOfIndependence;
import es.pelvefen.ei.sing.math.statistical.tests.ChiSquareTestOfIndependence;

import java.util.Collections;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class InterruptionTest {
	/**
	 * Sets the interrupt flag before the call and, whatever the outcome, requires the flag to be
	 * cleared afterwards. Thread.interrupted() also resets the flag, so a leftover flag cannot
	 * spill into later tests.
	 */
	private static void assertInterrupted(final ThrowingRunnable call) {
		Thread.currentThread().interrupt();
		try {
			assertThrows(InterruptedException.class, call);
		} finally {
			assertFalse(Thread.interrupted());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void callsThatDeclareItThrowInterruptedException() {
		final int[][] table = { { 7, 2, 9 }, { 1, 6, 2 } };

		assertInterrupted(() -> new ChiSquareTestOfIndependence().multiTest(table));
		assertInterrupted(() -> new ChiSquareTestOfIndependence().correctedMultiTest(new FDRCorrection(), table));
		assertInterrupted(() -> new CachedRandomizationTestOfIndependence(100).test(table));
		assertInterrupted(() -> new FDRCorrection().correct(new double[] { 0.5 }));
		assertInterrupted(() -> StatisticsTestsUtils.correct(new FDRCorrection(), Collections.singletonMap("a", 0.5)));
		// The one-sample vectors share the key "a" in both maps, so the class matrices are well
		// formed and only the interrupt can make the call fail.
		assertInterrupted(() -> StatisticsTestsUtils.multiTest(new ChiSquareTestOfIndependence(), 
			Collections.singletonMap("a", new Boolean[] { true }), Collections.singletonMap("a", new Boolean[] { false })));
	}
}
