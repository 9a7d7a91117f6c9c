/*
 * Rank correction that scales each p-value by the number of tests divided by its rank.
 */
package es.pelvefen.ei.sing.math.statistical.corrections;

/**
 * False Discover Rate correction method of p-values.
 * 
 */
public class FDRCorrection extends AbstractRankCorrection implements Correction {

    private static final long serialVersionUID = 1L;

    @Override
    protected double correctPValue(final double pValue, final int rank, final int m) {
        // With m=4 and rank 2, a p-value of 0.01 becomes 0.01*4/2 = 0.02.
        return (pValue * m) / rank;
    }
}
