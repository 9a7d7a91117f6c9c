/*
 * Computes the p-value from the asymptotic chi-square distribution using Commons Math, with no
 * simulation and no caching.
 */
package es.pelvefen.ei.sing.math.statistical.tests;

import es.pelvefen.ei.sing.math.ArrayUtils;

import org.apache.commons.math3.stat.inference.TestUtils;

/**
 * ChiSquare implementation of the {@link TestOfIndependence} interface.
 */
public class ChiSquareTestOfIndependence extends AbstractTestOfIndependence implements TestOfIndependence {
	private static final long serialVersionUID = 1L;
	
	@Override
	public double test(int[][] matrix) {
		return TestUtils.chiSquareTest(ArrayUtils.intToLong(matrix));
	}
}
