package es.pelvefen.ei.sing.math.statistical.test.linear;

/**
 * This interface provides a way to create logistic regression models with one
 * or more independent variables (x).
 * 
 *  
 */
public interface LogisticRegressionModelFitter {

    /**
     * Fits the logistic regression models.
     * 
     * @param xValsMatrix x values of the points. xValsMatrix.length is the
     *            number of points. Each subarray must contain the values of
     *            the variables for that point.
     * 
     * @param yVals y values of the points. false will be treated as 0.0 and true
     *            will be treated as 1.0.
     * 
     * @param weights an integer array with one weight for each point, tipically
     *            number of repeats.
     * @return estimation of beta0 and beta1 using a linear model prediction<br>
     *         p=1/(1+exp(-(beta0+beta1*x1+beta2*x2+...)))
     */
    public double[] fit(double[][] xValsMatrix, boolean[] yVals, int[] weights);

}
