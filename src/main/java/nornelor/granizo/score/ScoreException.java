package nornelor.granizo.score;

/**
 * Exception class transferred between modules when there is any problem updating the score
 */
public class ScoreException extends Exception {

    /**
     * Reason for exception, for a very coarse branching of the cause of the exceptions
     */
    public static enum ScoreExceptionKind {
        /**
         * There is no score provider available
         */
        NO_PROVIDER,
        /**
         * The user location could not be found
         */
        LOCATION,
        /**
         * The score service failed or gave an error
         */
        API,
        /**
         * Generic exception
         */
        GENERAL
    };

    private static final long serialVersionUID = 1L;

    /**
     * Cause for the exception. Clients of this class may branch on this value.
     */
    public final ScoreExceptionKind kind;

    /**
     * ctor
     * 
     * @param aKind
     *            cause for the exception
     * @param cause
     *            inner exception
     */
    public ScoreException(ScoreExceptionKind aKind, Exception cause) {
        super(cause);
        kind = aKind;
    }
}
