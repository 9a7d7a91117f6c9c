/*
 * Rank correction that multiplies each p-value by m - rank + 1.
 */
package es.pelvefen.ei.sing.math.statistical.corrections;

/**
 * Holm-Bonferroni correction method of p-values.
 * 
 */
public class HolmBonferroniCorrection extends AbstractRankCorrection implements Correction {

    private static final long serialVersionUID = 1L;

    @Override
    protected double correctPValue(final double pValue, final int rank, final int m) {
        // With m=4, rank 1 gives p*4 and the largest, rank 4, gives p*1.
        return pValue * (m - rank + 1);
    }
}
