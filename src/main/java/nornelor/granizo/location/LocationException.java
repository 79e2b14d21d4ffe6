package nornelor.granizo.location;

/**
 * Exception class transferred between modules when there is any problem getting user location
 *
 */
public class LocationException extends Exception {

    /**
     * Reason for exception, for a very coarse branching of the cause of the exceptions
     */
    public static enum LocationExceptionKind {
        /**
         * Error geocoding
         */
        GEOCODE_FAILED,
        /**
         * There is no location service available
         */
        NO_SERVICE,
        /**
         * A timeout occurred when retrieving coordinates
         */
        TIMEOUT,
        /**
         * Generic exception
         */
        GENERAL
    };

    /**
     * generated
     */
    private static final long serialVersionUID = 5074377991532000021L;
    /**
     * Cause for the exception. Clients of this class may branch on this value. Default value is
     * LocationExceptionKind.GENERAL
     */
    public final LocationExceptionKind kind;

    /**
     * ctor with default kind parameter(GENERAL)
     */
    public LocationException(Exception cause) {
        // Kind defaults to GENERAL. Callers in this package pass a null cause when there is no
        // underlying exception.
        this(LocationExceptionKind.GENERAL, cause);
    }

    /**
     * ctor
     * 
     * @param aKind
     *            cause for the exception
     * @param cause
     *            inner exception
     */
    public LocationException(LocationExceptionKind aKind, Exception cause) {
        // A null cause is allowed. The message is then null too.
        super(cause);
        kind = aKind;
    }
}
