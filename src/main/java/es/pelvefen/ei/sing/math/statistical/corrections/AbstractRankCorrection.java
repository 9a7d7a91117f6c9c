package es.pelvefen.ei.sing.math.statistical.corrections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The base abstract class for any p-value correction based on the rank of the
 * p-value in the list of p-values.
 * 
 */
public abstract class AbstractRankCorrection implements Correction, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auxiliary class for holding p-values, their original position and their
     * correction so they can be sorted.
     *
     */
    protected static class Test {
        /**
         * Index in the input array; used to put the q-value back after sorting.
         */
        protected int position;
        protected double pValue;
        protected double qValue;

        protected Test(int pos, double pval) {
            this.position = pos;
            this.pValue = pval;
        }

        @Override
        public String toString() {
            return Double.toString(pValue) + "(" + position + ")";
        }
    }

    /**
     * Abtract method to calculate the correction of the p-value. This
     * correction, as the superclass name suggests, useses the order of the
     * p-value in the list.
     * 
     * @param pValue
     *            the p-value to transform
     * @param rank
     *            the passed rank
     * @param m
     *            the number of tests performed
     * @return the corrected p-value
     */
    protected abstract double correctPValue(double pValue, int rank, int m);

    protected void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Sorts the p-values in ascending order, then walks from the largest rank down, keeping a
     * running minimum. This makes q-values never decrease as p grows.
     */
    @Override
    public double[] correct(double[] pValues, boolean ignoreNaN) throws InterruptedException {
        checkInterrupted();

        final double[] qValues = new double[pValues.length];
        // Entries skipped because they are NaN keep this NaN.
        Arrays.fill(qValues, Double.NaN);

        // Save tests and an array index to sort them later
        final List<Test> tests = new ArrayList<>(pValues.length);
        for (int i = 0; i < pValues.length; i++) {
            // When ignoreNaN is false, NaN is kept; Double.compare sorts it after every number,
            // and it counts toward m.
            if (!ignoreNaN || !Double.isNaN(pValues[i])) {
                tests.add(new Test(i, pValues[i]));
            }
        }

        checkInterrupted();

        // The sort is stable, so equal p-values keep input order and receive distinct ranks.
        Collections.sort(tests, new Comparator<Test>() {
            @Override
            public int compare(Test o1, Test o2) {
                return Double.compare(o1.pValue, o2.pValue);
            }
        });

        checkInterrupted();

        Test previousTest = null;
        for (int i = tests.size() - 1; i >= 0; i--) {
            Test test = tests.get(i);

            // The adjusted p-value depends on adjusted p-value for 
            // the next p-value in the list (the immediately larger p-value)
            double qValue = correctPValue(test.pValue, i+1, tests.size());

            // A NaN neighbour does not spread: the minimum restarts from this value.
            if (previousTest != null && !Double.isNaN(previousTest.qValue)) {
                test.qValue = Math.min(previousTest.qValue, qValue);
            } else {
                test.qValue = qValue;
            }

            previousTest = test;
            checkInterrupted();
        }

        for (Test test : tests) {
            qValues[test.position] = test.qValue;
            checkInterrupted();
        }

        return qValues;
    }
}
