/*
 * Runs a test of independence over many contingency tables by calling the subclass's single-table
 * test on each one in order. The corrected variant then passes all resulting p-values to a
 * Correction and pairs each p-value with the q-value at the same index. Thread interruption is
 * checked between tables, so a long batch stops with InterruptedException at the next table
 * boundary. The List overloads only convert to arrays and delegate.
 */
package es.pelvefen.ei.sing.math.statistical.tests;

import es.pelvefen.ei.sing.math.statistical.UnsupportedMatrixException;
import es.pelvefen.ei.sing.math.statistical.corrections.Correction;

import java.io.Serializable;
import java.util.List;

/**
 * Abstract implementation of the {@link TestOfIndependence} interface.
 */
public abstract class AbstractTestOfIndependence implements TestOfIndependence, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Thread.interrupted clears the interrupt flag, so the flag is consumed here and reported only
	 * through the exception.
	 */
	private void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
	}
	
	@Override
	public double[] multiTest(int[][]... matrices) throws UnsupportedMatrixException, InterruptedException {
		this.checkInterrupted();
		
		final double[] pValues = new double[matrices.length];
		
		// Results keep the input order, so pValues[i] belongs to matrices[i]; a failing table
		// aborts the whole batch with no partial result.
		for (int i = 0; i < pValues.length; i++) {
			pValues[i] = this.test(matrices[i]);
			this.checkInterrupted();
		}
		
		return pValues;
	}
	
	@Override
	public double[] multiTest(List<int[][]> matrices) throws UnsupportedMatrixException, InterruptedException {
		return this.multiTest(matrices.toArray(new int[matrices.size()][][]));
	}
	
	@Override
	public TestOfIndependence.Probabilities[] correctedMultiTest(Correction correction, int[][]... matrices) throws UnsupportedMatrixException, InterruptedException {
		this.checkInterrupted();
		
		final double[] pValues = this.multiTest(matrices);
		
		this.checkInterrupted();
		
		// The correction sees all p-values at once and q-values are matched back by index, so the
		// returned array must be at least as long as pValues.
		final double[] qValues = correction.correct(pValues);
		
		final TestOfIndependence.Probabilities[] probabilities = new TestOfIndependence.Probabilities[pValues.length];
		
		for (int i = 0; i < probabilities.length; i++) {
			probabilities[i] = new DefaultProbabilities(pValues[i], qValues[i]);
			this.checkInterrupted();
		}
		
		return probabilities;
	}

	@Override
	public TestOfIndependence.Probabilities[] correctedMultiTest(Correction correction, List<int[][]> matrices) throws UnsupportedMatrixException, InterruptedException {
		return this.correctedMultiTest(correction, matrices.toArray(new int[matrices.size()][][]));
	}
	
	/**
	 * Non-static inner class, so each instance also refers to the enclosing test object, including
	 * when serialized.
	 */
	private final class DefaultProbabilities implements TestOfIndependence.Probabilities, Serializable {
		private static final long serialVersionUID = 1L;
		
		private final double pValue, qValue;

		public DefaultProbabilities(double pValue, double qValue) {
			this.pValue = pValue;
			this.qValue = qValue;
		}
		
		@Override
		public double getPValue() {
			return this.pValue;
		}

		@Override
		public double getQValue() {
			return this.qValue;
		}
		
		@Override
		public String toString() {
			// Renders as "[p, q]", for example "[0.01, 0.04]".
			return new StringBuilder("[")
				.append(this.pValue).append(", ")
				.append(this.qValue).append("]").toString();
		}
	}
}
