package nornelor.granizo.score;

import nornelor.granizo.location.Location;
import nornelor.granizo.location.LocationException;
import nornelor.granizo.location.LocationProvider;
import nornelor.granizo.score.evidence.Evidence;
import nornelor.granizo.score.progress.ProgressListener;
import nornelor.granizo.score.progress.ProgressWorker;
import nornelor.granizo.score.provider.ScoreProvider;

/**
 * Updates the score: gets the user location and hands it to the score provider.
 */
public class ScoreUpdater implements ProgressWorker {
    private final LocationProvider locationProvider;
    private final ScoreProvider scoreProvider;
    private Location location;

    public ScoreUpdater(LocationProvider locationProvider, ScoreProvider scoreProvider) {
        this.locationProvider = locationProvider;
        this.scoreProvider = scoreProvider;
    }

    /**
     * One item for the location, plus those of the score provider
     */
    @Override
    public int estimateNumberOfProgressItems() {
        return 1 + scoreProvider.estimateNumberOfProgressItems();
    }

    /**
     * Updates the score without reporting progress
     */
    public Evidence updateScore() throws ScoreException {
        return updateScore(new ProgressListener() {
            @Override
            public void progress(String... messages) {}
        });
    }

    public Evidence updateScore(ProgressListener pl) throws ScoreException {
        try {
            location = locationProvider.updateLocation(pl);
        } catch (LocationException e) {
            throw new ScoreException(ScoreException.ScoreExceptionKind.LOCATION, e);
        }
        scoreProvider.updateLocation(location);
        return scoreProvider.score(pl);
    }

    /**
     * @return the location the last update used
     */
    public Location getLocation() {
        return location;
    }
}
