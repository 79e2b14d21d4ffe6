/*
 * Reports how many progress steps some work expects to emit.
 */
package nornelor.granizo.score.progress;

public interface ProgressWorker {

    public int estimateNumberOfProgressItems();

}
