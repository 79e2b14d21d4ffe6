package nornelor.granizo.location;

import nornelor.granizo.score.progress.ProgressListener;

/**
 * User location provider. Instances of classes implementing this interface are used by the app to get user
 * location
 * 
 */
public interface LocationProvider {

    /**
     * Updates and returns user location
     * 
     * @param pl
     *            callback listener to pass progress messages to
     * @return user location
     * @throws LocationException
     */
    public Location updateLocation(ProgressListener pl) throws LocationException;
}
