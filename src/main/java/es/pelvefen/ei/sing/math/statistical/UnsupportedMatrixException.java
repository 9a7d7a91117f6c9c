/*
 * Unchecked exception signalling that an independence test cannot handle a matrix; its four
 * constructors pass message and cause straight to RuntimeException.
 */
package es.pelvefen.ei.sing.math.statistical;

public class UnsupportedMatrixException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public UnsupportedMatrixException() {
        super();
    }

    public UnsupportedMatrixException(final String message) {
        super(message);
    }

    public UnsupportedMatrixException(final Throwable cause) {
        super(cause);
    }

    public UnsupportedMatrixException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
