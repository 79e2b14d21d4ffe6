/*
 * Combines location updates, a progress-step estimate and a score call that returns Evidence or
 * throws ScoreException.
 */
package nornelor.granizo.score.provider;

import nornelor.granizo.location.LocationListener;
import nornelor.granizo.score.ScoreException;
import nornelor.granizo.score.evidence.Evidence;
import nornelor.granizo.score.progress.ProgressListener;
import nornelor.granizo.score.progress.ProgressWorker;

public interface ScoreProvider extends ProgressWorker, LocationListener {

    public Evidence score(ProgressListener progressListener)
            throws ScoreException;
}
