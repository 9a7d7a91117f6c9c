package es.pelvefen.ei.sing.math.statistical.tests;

import es.pelvefen.ei.sing.math.statistical.UnsupportedMatrixException;
import es.pelvefen.ei.sing.math.statistical.corrections.Correction;

import java.util.List;

/**
 * Test of independence of a 2 x n contingency matrix: row 0 holds the count of
 * <code>false</code> (absent) values and row 1 the count of <code>true</code>
 * (present) values, with one column per class.
 */
public interface TestOfIndependence {
	
	/**
	 * Tests the independence of a matrix.
	 * 
	 * @param matrix the 2 x n matrix to test.
	 * @return the p-value of the test.
	 * @throws UnsupportedMatrixException if the matrix is not supported by the test.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public double test(int[][] matrix) throws UnsupportedMatrixException, InterruptedException;
	
	/**
	 * Tests the independence of each matrix.
	 * 
	 * @param matrices the matrices to test.
	 * @return the p-value of each matrix, in the same order.
	 * @throws UnsupportedMatrixException if some matrix is not supported by the test.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public double[] multiTest(int[][]... matrices) throws UnsupportedMatrixException, InterruptedException;
	
	/**
	 * Tests the independence of each matrix.
	 * 
	 * @param matrices the matrices to test.
	 * @return the p-value of each matrix, in the same order.
	 * @throws UnsupportedMatrixException if some matrix is not supported by the test.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public double[] multiTest(List<int[][]> matrices) throws UnsupportedMatrixException, InterruptedException;
	
	/**
	 * Tests the independence of each matrix and corrects the resulting p-values.
	 * 
	 * @param correction the correction applied to the p-values.
	 * @param matrices the matrices to test.
	 * @return the p-value and q-value of each matrix, in the same order.
	 * @throws UnsupportedMatrixException if some matrix is not supported by the test.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public Probabilities[] correctedMultiTest(Correction correction, int[][]... matrices) 
		throws UnsupportedMatrixException, InterruptedException;
	
	/**
	 * Tests the independence of each matrix and corrects the resulting p-values.
	 * 
	 * @param correction the correction applied to the p-values.
	 * @param matrices the matrices to test.
	 * @return the p-value and q-value of each matrix, in the same order.
	 * @throws UnsupportedMatrixException if some matrix is not supported by the test.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public Probabilities[] correctedMultiTest(Correction correction, List<int[][]> matrices) 
		throws UnsupportedMatrixException, InterruptedException;
	
	/**
	 * The p-value of a test together with its corrected value (q-value).
	 */
	public interface Probabilities {
		/**
		 * The uncorrected p-value. It can be NaN, as the chi-square test gives for a matrix with
		 * an all-zero row.
		 */
		public double getPValue();
		
		/**
		 * The p-value after the correction over every matrix of the same call, so it depends on
		 * the other p-values. With Holm-Bonferroni over p-values P and 1.0, the first gets 2 * P.
		 * A NaN p-value keeps a NaN q-value. The chi-square implementation prints the pair as "[p,
		 * q]".
		 */
		public double getQValue();
	}
}
