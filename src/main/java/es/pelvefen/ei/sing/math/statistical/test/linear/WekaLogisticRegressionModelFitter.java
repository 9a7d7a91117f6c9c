/*
 * Fits a logistic regression through an in-memory Weka dataset. The dataset has one numeric
 * attribute per column of the first row of xValsMatrix, plus a nominal class attribute with labels
 * "0" and "1". Each row becomes one instance carrying its weight. After Weka's Logistic classifier
 * is trained, the first column of its coefficient matrix is returned as the result array. Any
 * exception from training is rethrown as a RuntimeException.
 */
package es.pelvefen.ei.sing.math.statistical.test.linear;

import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 * {@link LogisticRegressionModelFitter} implementation using Weka's {@link Logistic}
 * class for logistic fitting. It creates a weka dataset storing in memory all the given 
 * data. 
 *
 */
public class WekaLogisticRegressionModelFitter implements LogisticRegressionModelFitter {

    @Override
    public double[] fit(final double[][] xValsMatrix, final boolean[] yVals, final int[] weights) {
        final FastVector attributes = this.createAttributes(xValsMatrix);
 
        final Instances instances = new Instances("lgdata", attributes, xValsMatrix.length);
        for(int i=0; i < xValsMatrix.length; i++) {
            // The column count comes from row 0, and the extra last slot holds the class value.
            final double instanceValues[] = new double[xValsMatrix[0].length + 1];
            
            for(int j=0; j < xValsMatrix[0].length; j++) {
                instanceValues[j] = xValsMatrix[i][j];
            }
            
            // A true y is stored as class index 0, labelled "0", and a false y as index 1,
            // labelled "1".
            instanceValues[instanceValues.length - 1] = (yVals[i])? 0.0 : 1.0;
            instances.add(new Instance(weights[i], instanceValues));
        }
        
        // The class attribute was added last, so its index is the attribute count minus one.
        instances.setClassIndex(attributes.size() - 1);
        
        final Logistic logistic = new Logistic();
        
        try {
            logistic.buildClassifier(instances);
            final double[][] coefficients = logistic.coefficients();
            
            final double[] toret = new double[coefficients.length];
            
            for(int i=0; i < coefficients.length; i++) {
                toret[i] = coefficients[i][0];
            }
            
            return toret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private FastVector createAttributes(final double[][] xValsMatrix) {
        final FastVector attributes = new FastVector();
        
        // Numerical variables
        for(int i=0; i<xValsMatrix[0].length; i++) {
            attributes.addElement(new Attribute("X_" + i));
        }

        // Class attribute
        FastVector classValues = new FastVector();
        classValues.addElement("0");
        classValues.addElement("1");
        attributes.addElement(new Attribute("CLASS", classValues));
        
        return attributes;
    }
}
