package nornelor.granizo.location;

/**
 * Interface for user-defined location listeners
 */
public interface LocationListener {
	/**
	 * Nothing shown interprets the returned flag.
	 */
	public boolean updateLocation(Location loc);
}
