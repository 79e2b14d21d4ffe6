/*
 * Receives progress messages, one or several per call, from running work.
 */
package nornelor.granizo.score.progress;

public interface ProgressListener {

    public void progress(String... messages);

}
