package es.pelvefen.ei.sing.math.statistical;

import es.pelvefen.ei.sing.math.statistical.corrections.Correction;
import es.pelvefen.ei.sing.math.statistical.tests.TestOfIndependence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Utilities class for easing the use of {@link TestOfIndependence} classes.
 * 
 *
 */
public final class StatisticsTestsUtils {
	
	/**
	 * Row index for the count of false values, in both the 2 x n matrices and the negPos arrays.
	 */
	private static final int NI = 0;
	/**
	 * Row index for the count of true values.
	 */
	private static final int PI = 1;
	
	private StatisticsTestsUtils() {
		
	}
	
	/**
	 * Thread.interrupted() clears the flag, so the interrupt is consumed and reported only as this
	 * exception.
	 */
	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
	
	/**
	 * Builds one 2 x n matrix per key, in keyList order, with one column per class map. Example
	 * from the multiTest docs: geneA gives [[2,2],[2,2]] and geneB gives [[3,3],[1,1]].
	 */
	private static <K> int[][][] createMultiTestMatrices(List<K> keyList, Map<K, Boolean[]>... classMatrices) 
		throws InterruptedException {
		checkInterrupted();

		// This is checked before any matrix is built, so no work is done for a single map.
		if (classMatrices.length < 2) {
			throw new IllegalArgumentException("Two or more classMatrices must be provided");
		}

		// Set equality means every map must have exactly the keys of keyList, in any order.
		Set<K> keySet = new HashSet<>(keyList);
		for (Map<K, Boolean[]> matrix : classMatrices) {
			if (!keySet.equals(matrix.keySet())) {
				throw new IllegalArgumentException("classMatrices must have the same keys");
			}

			// Length is reset for each map: arrays must match within one map, but different maps
			// may use different lengths.
			int length = -1;
			for (Map.Entry<K, Boolean[]> entries : matrix.entrySet()) {
				if (length == -1) {
					length = entries.getValue().length;
					if (length == 0) {
						throw new IllegalArgumentException("Values array must have length > 0");
					}
				} else if (length != entries.getValue().length) {
					throw new IllegalArgumentException(	"Each classMatrix must have values arrays of the same "
														+ "size");
				}
			}
			checkInterrupted();
		}

		// Position in this array equals position in keyList; callers use that to map results back
		// to keys.
		int[][][] matrices = new int[keyList.size()][][];

		int ci = 0;
		for (K key : keyList) {
			int[][] classMatrix = new int[2][classMatrices.length];
			matrices[ci++] = classMatrix;

			int cmi = 0;
			for (Map<K, Boolean[]> matrix : classMatrices) {
				// Null entries are counted in neither row, so a column can sum to less than the
				// array length.
				int[] negPos = binaryVectorToNegPos(matrix.get(key));

				classMatrix[NI][cmi] = negPos[NI];
				classMatrix[PI][cmi++] = negPos[PI];
			}
			checkInterrupted();
		}

		return matrices;
	}
	
	/**
	 * Given one or more binary class matrices, this method applies an
	 * independence test to check the independence of the number of positive
	 * samples in each class matrix. Each class matrix contains the same number
	 * of sets indexed by the same keys. For example, to
	 * check the independence of geneA and geneB expression given two different
	 * class assignations, first a {@link Map} with two enties must be
	 * constructed:
	 * 
	 * <pre>
	 * Map&lt;String, Boolean[]&gt; classMatrix1 = new HashMap&lt;&gt;();
	 * classMatrix1.put(&quot;geneA&quot;, new Boolean[] { true, false, true, false });
	 * classMatrix1.put(&quot;geneB&quot;, new Boolean[] { false, false, true, false });
	 * 
	 * Map&lt;String, Boolean[]&gt; classMatrix2 = new HashMap&lt;&gt;();
	 * classMatrix2.put(&quot;geneA&quot;, new Boolean[] { true, true, false, false });
	 * classMatrix2.put(&quot;geneB&quot;, new Boolean[] { false, true, false, false });
	 * </pre>
	 * 
	 * Here, classMatrix1 represents that for geneA the first
	 * and third samples belong to the positive class. On the other hand, geneB
	 * belongs to the positive class only in the third sample. In classMatrix2,
	 * geneA has the first two samples on the positive class and geneB only
	 * the second one.
	 * 
	 * Therefore, the independence of the genes classification among the classMatrix1 and 
	 * the classMatrix2 can be verified invoking:
	 * 
	 * <pre>
	 * {@link StatisticsTestsUtils#multiTest(TestOfIndependence, Map...) 
	 * 		StatisticsTestsUtils.multiTest(
	 * 			new {@link ChiSquareTestOfIndependence#ChiSquareTestOfIndependence() 
	 *				ChiSquareTestOfIndependence()}, 
	 * 			classMatrix1, 
	 * 			classMatrix2
	 * 		)
	 * </pre>
	 * 
	 * @param toi An instance of a {@link TestOfIndependence} implementation that will be used to check the
	 * 						  independence of the binary class matrices.
	 * @param classMatrices Class matrices to check. Two or more binary class matrices must be provided.
	 * 
	 * @return a {@link Map} containing the resulting p-value for each key.
	 * 
	 * @throws UnsupportedMatrixException if some matrix is not supported by the
	 *             independence test.
	 * @throws IllegalArgumentException if less than two binary class matrices
	 *             are provided or if there is any empty binary class vector.
	 * @throws InterruptedException if the thread was interrupted.
	 */
	public static <K> Map<K, Double> multiTest(
		final TestOfIndependence toi, 
		final Map<K, Boolean[]>... classMatrices) 
	throws UnsupportedMatrixException, IllegalArgumentException, InterruptedException {
		checkInterrupted();

		// The key order is fixed once, because the test returns p-values by position. With no maps
		// at all, the two-map check below throws.
		final List<K> keyList = new ArrayList<>(classMatrices.length > 0 ? classMatrices[0].keySet() : new HashSet<K>());
		final int[][][] matrices = createMultiTestMatrices(keyList, classMatrices);

		checkInterrupted();
		// Expects one p-value per matrix, in matrix order.
		final double[] pValues = toi.multiTest(matrices);

		final Map<K, Double> pValuesMap = new HashMap<>();

		int ki = 0;
		for (K key : keyList) {
			pValuesMap.put(key, pValues[ki++]);
		}
		checkInterrupted();

		return pValuesMap;
	}
	
	/**
	 * Similar to {@link StatisticsTestsUtils#multiTest(TestOfIndependence, Map...)
	 * multiTest(TestOfIndependence, Map...)}, this method applies an independence
	 * test and a correction to the resulting p-values to check the independence of 
	 * the number of positive samples in each class matrix. 
	 * 
	 * See the aforementioned method for furhter details.
	 * 
	 * @param toi An instance of a {@link TestOfIndependence} implementation that will be used to check the
	 * 						  independence of the binary class matrices.
	 * @param correction An {@link Correction} instance with the correction method to apply
	 * 						   to the independence test resuting p-values.
	 * @param classMatrices Class matrices to check. Two or more binary class matrices must be provided.
	 * 
	 * @return a {@link Map} containing the resulting {@link TestOfIndependence.Probabilities} (p-value
	 *         and corrected p-value) for each key.
     * 
	 * @throws UnsupportedMatrixException if some matrix is not supported by the
	 *             independence test.
	 * @throws IllegalArgumentException if less than two binary class matrices
	 *             are provided or if there is any empty binary class vector.
	 * @throws InterruptedException if the thread was interrupted.
	 */
	public static <K> Map<K, TestOfIndependence.Probabilities> multiTest(
		final TestOfIndependence toi, final Correction correction, 
		final Map<K, Boolean[]>... classMatrices) 
	throws UnsupportedMatrixException, IllegalArgumentException, InterruptedException {
		checkInterrupted();

		final List<K> keyList = new ArrayList<>(classMatrices.length > 0 ? classMatrices[0].keySet() : new HashSet<K>());
		final int[][][] matrices = createMultiTestMatrices(keyList, classMatrices);

		checkInterrupted();
		// Expects one Probabilities per matrix, in matrix order.
		final TestOfIndependence.Probabilities[] pValues = toi.correctedMultiTest(correction, matrices);

		final Map<K, TestOfIndependence.Probabilities> pValuesMap = new HashMap<>();

		int ki = 0;
		for (K key : keyList) {
			pValuesMap.put(key, pValues[ki++]);
		}
		checkInterrupted();

		return pValuesMap;
	}
	
	/**
	 * Corrects an array of p-values using the provided correction method (for
	 * example, HolmBonferroniCorrection or FDRCorrection).
	 * 
	 * @param correction
	 *            The {@link Correction} instance with the correction method to
	 *            apply to the p-values.
	 * @param pValues
	 *            A {@link Map} with the p-values to correct using a key to
	 *            identify each p-value.
	 * @return A {@link Map} indexed using the same keys than the provided
	 *         pValues and with the corrected p-values (q-values) as values.
     * 
     * @throws InterruptedException if the thread was interrupted.
	 */
	public static <K> Map<K, Double> correct(
		final Correction correction, 
		final Map<K, Double> pValues) 
	throws InterruptedException {
		checkInterrupted();

		// This list keeps the same key order for building the array and for reading the q-values
		// back.
		final List<K> keyList = new ArrayList<>(pValues.keySet());

		final double[] pValuesArray = new double[keyList.size()];

		int i = 0;
		for (K key : keyList) {
			// A null value for a key throws here.
			pValuesArray[i++] = pValues.get(key).doubleValue();
		}
		checkInterrupted();

		// The one-argument correct ignores NaN, so NaN p-values are left out of the ranking and
		// come back as NaN.
		final double[] qValuesArray = correction.correct(pValuesArray);
		final Map<K, Double> qValues = new HashMap<>();

		i = 0;
		for (K key : keyList) {
			qValues.put(key, qValuesArray[i++]);
		}
		checkInterrupted();

		return qValues;
	}
	
	/**
	 * Given a binary array, it returns 1D array counting the number of times
	 * <code>false</code> or <code>true</code> appears in a {@link Boolean} array.
	 * 
	 * @param vector array of {@link Boolean} values. Only non-null values will be
	 *               considered.
	 * @return an array of length two: result[0] for the number of times
	 *         <code>false</code> appears in vector; result[1] for the number of
	 *         times true appears in vector.
	 */
	public static int[] binaryVectorToNegPos(final Boolean[] vector) {
		final int[] negPos = new int[2];

		for (Boolean value : vector) {
			if (value != null) { 
				negPos[value.booleanValue() ? PI : NI]++;
			}
		}

		return negPos;
	}
	
    /**
     * Given a binary value array, it transform it into an array suitable for using in the
     * independence test methods.
     * 
     * @param vector the binary value (<code>false</code> <code>true</code> by default)
     *               array.
     * @param samplesByClass the number of consecutive samples of vector that belong
     *               to each class, in order.
     * @return a binary matrix suitable for the independence tests.
     * @exception IllegalArgumentException if the sum of the values in
     *            <code>samplesByClass</code> is not the same than the length of <code>vector</code>.
     */
    public static int[][] binaryVectorToMatrix(final boolean[] vector, final int[] samplesByClass)
        throws IllegalArgumentException {
    	
        // Example: vector {T,F,F,T,T} with samplesByClass {2,3} gives [[1,1],[1,2]].
        final int numSamples = IntStream.of(samplesByClass).sum();
        if (vector.length != numSamples) {
            throw new IllegalArgumentException(
                "The number of samples in vector and samplesByClass must be the same"
            );
        }
    
        final int[][] matrix = new int[2][samplesByClass.length];
    
        // vi runs through vector without resetting, so each class takes the next consecutive
        // block.
        int vi = 0;
        for (int ci = 0; ci < samplesByClass.length; ci++) {
            int numClassSamples = samplesByClass[ci];
    
            for (int numSample = 0; numSample < numClassSamples; numSample++) {
                boolean value = vector[vi++];
    
                matrix[value ? PI : NI][ci]++;
            }
        }
    
        return matrix;
    }
}
