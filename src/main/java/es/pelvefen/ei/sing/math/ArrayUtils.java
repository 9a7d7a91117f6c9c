package es.pelvefen.ei.sing.math;

/**
 * Utilities class for arrays.
 */
public final class ArrayUtils {
	
	/**
	 * Only static methods, so no instances.
	 */
	private ArrayUtils() {
		
	}
	
	/**
	 * Copies an int matrix into a long matrix.
	 * 
	 * @param matrix the matrix to copy. This matrix will not be modified.
	 * @return a new long matrix with the same values.
	 */
	public static long[][] intToLong(final int[][] matrix) {
		final long[][] copy = new long[matrix.length][];
		
		for (int i = 0; i < matrix.length; i++) {
			// Each row gets its own length, so ragged matrices keep their shape.
			copy[i] = new long[matrix[i].length];
			
			for (int j = 0; j < matrix[i].length; j++) {
				// Widening int to long is exact.
				copy[i][j] = matrix[i][j];
			}
		}
		
		return copy;
	}
}
