package es.pelvefen.ei.sing.math.statistical.corrections;

/**
 * p-values correction interface that can be used with different correction algorithms 
 * (for example: {@link FDRCorrection} or {@link HolmBonferroniCorrection}).
 * 
 */
public interface Correction {
	
	/**
	 * Corrects an array of p-values.
	 * 
	 * @param pValues the p-values. This array will not be modified.
	 * @param ignoreNaN if <code>true</code> p-values with a value {@link Double#NaN} will be ignored.
	 * 
	 * @return a q-value (p-value corrected) for each p-value in pValues. If
	 *         ignoreNaN is true, p-values that have Double.isNaN(pValue)
	 *         true will have a q-value set to Double.NaN.
	 * @exception InterruptedException if the thread is interrupted.
	 */
	public double[] correct(double[] pValues, boolean ignoreNaN) throws InterruptedException;
	
	/**
	 * Corrects the array of p-values. {@link Double#NaN} will be ignored.
	 * 
	 * @param pValues the p-values. This array will not be modified.
	 * 
	 * @return a q-value for each p-value in pValues. p-values that have
	 *         Double.isNaN(pValue) true will have a q-value set to Double.NaN.
	 * @exception InterruptedException if the thread is interrupted.
	 */
	public default double[] correct(final double[] pValues) throws InterruptedException {
		// Passes ignoreNaN as true, so NaN inputs count toward neither rank nor m and come back as
		// NaN.
		return correct(pValues, true);
	}
}
