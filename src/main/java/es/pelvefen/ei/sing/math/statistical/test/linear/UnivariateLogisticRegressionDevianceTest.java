package es.pelvefen.ei.sing.math.statistical.test.linear;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Utility class that contains all the required code to fit a logistic
 * regression model and analyze its result to establish a p-value. This p-value
 * is the probability of getting the same deviance ratio under the null
 * hypothesis, and is computed using a Chi-squared distribution with 1 degree of
 * freedom.
 *
 */
public class UnivariateLogisticRegressionDevianceTest {

    private int[] weights;
    private boolean[] yVals;
    private double[] xVals;
    private boolean[] weightedYVals;
    private double[] weightedXVals;
    private int[] weightedWeights;
    
    private double yValsTrueFraction;
    private double pValue;
    private double beta0;
    private double beta1;

    private LogisticRegressionModelFitter fitter;

    /**
     * Creates the underlying logistic model.
     * 
     * @param xVals x values of the points.
     * @param yVals y values of the points. false will be treated as non
     *            statistically significant and true as statistically
     *            significant.
     * @param weights an integer array with one weight for each point.
     * 
     * @precondition xVals.length == yVals.length == weights.length
     */
    public UnivariateLogisticRegressionDevianceTest(final double[] xVals, final boolean[] yVals, final int[] weights) {
        // Uses the Weka-based fitter.
        this(xVals, yVals, weights, new WekaLogisticRegressionModelFitter());
    }

    /**
     * Creates the underlying logistic model using a custom model fitter.
     * 
     * @see LogisticRegressionModelFitter
     * @param xVals x values of the points.
     * @param yVals y values of the points. false will be treated as non
     *            statistically significant and true as statistically
     *            significant.
     * @param weights an integer array with one weight for each point,
     *            tipically number of repeats.
     * 
     * @precondition xVals.length == yVals.length == weights.length
     */
    public UnivariateLogisticRegressionDevianceTest(
        final double[] xVals, final boolean[] yVals, final int[] weights, final LogisticRegressionModelFitter fitter) {

        this.xVals = xVals;
        this.yVals = yVals;
        this.weights = weights;
        this.fitter = fitter;

        // All fitting happens here, so getPvalue only returns the stored result.
        this.fitModel();
    }

    /**
     * Gets the computed p-value.
     * 
     * @return the computed p-value under the null hypothesis.
     */
    public double getPvalue() {
        return this.pValue;
    }
    
    /******** private ********/
    
    private void fitModel() {
        // doFit must run first: it sets beta0, beta1 and yValsTrueFraction, which computePValue reads.
        this.doFit();
        this.computePValue();
    }
    
    private void computePValue() {
        double residualDeviance = 0.0;
        double nullDeviance = 0.0;
        
        for(int i=0; i < this.weightedYVals.length; i++) {
            final double y = (this.weightedYVals[i]) ? 1.0 : 0.0;
            final double x = this.weightedXVals[i];
            
            final double prediction = 1 / (1 + Math.exp(-(this.beta0 + this.beta1 * x)));
            // The null model predicts the overall fraction of true values for every row.
            final double nullPrediction = this.yValsTrueFraction;
            
            // This skips exact matches, which avoids 0 * log(0) = NaN when a prediction is exactly
            // 0 or 1.
            if(y != prediction) {
                residualDeviance += this.computeDeviance(y, prediction);
            }
            
            if(y != nullPrediction) {
                nullDeviance += this.computeDeviance(y, nullPrediction);
            }
        }

        // This is the drop in deviance from adding the slope, tested with 1 degree of freedom.
        // Example: 3.84 gives a p-value of about 0.05.
        final double deviance = nullDeviance - residualDeviance;
        
        final ChiSquaredDistribution chisq = new ChiSquaredDistribution(1.0d);
        this.pValue = 1.0 - chisq.cumulativeProbability(deviance);
    }
    
    private void doFit() {
        // Each point is expanded into weights[i] rows. Example: weights {2,3} gives 5 rows; a
        // weight of 0 drops the point.
        final int numberOfSamples = this.sum(this.weights);
        
        this.weightedXVals = new double[numberOfSamples];
        this.weightedYVals = new boolean[numberOfSamples];
        this.weightedWeights = new int[numberOfSamples];

        final double[][] transposedXVals = new double[numberOfSamples][1];
        int numberOfTrues = 0;
        
        int j = 0;
        for(int i=0; i < this.xVals.length; i++) {
            for(int k=0; k < this.weights[i]; k++) {
                this.weightedXVals[j] = this.xVals[i];
                this.weightedYVals[j] = this.yVals[i];
                if(this.weightedYVals[j]) {
                    numberOfTrues++;
                }
                transposedXVals[j][0] = this.xVals[i];
                this.weightedWeights[j] = 1;
                
                j++;
            }
        }
        
        
        // Unit weights are passed because the repeats are already expanded into rows.
        final double[] coefficients = this.fitter.fit(transposedXVals, this.weightedYVals, this.weightedWeights);
        
        this.yValsTrueFraction = ((double)numberOfTrues) / numberOfSamples;
        // coefficients[0] is read as the intercept and coefficients[1] as the slope for x.
        this.beta0 = coefficients[0];
        this.beta1 = coefficients[1];
    }
    
    private double computeDeviance(final double y, final double prediction) {
        // Squaring removes the sign, so this equals -2*(y log p + (1-y) log(1-p)). Example: y 1, p
        // 0.5 gives about 1.386.
        return Math.pow(
            ((y == 1.0) ? y : -1.0) * Math.sqrt(-2 * (y * Math.log(prediction) + (1 - y) * Math.log(1 - prediction))),
            2.0
        );
    }
    
    private int sum(final int[] values) {
        int sum = 0;
        
        for(int i=0; i < values.length; i++) {
            sum += values[i];
        }
        
        return sum;
    }
}
