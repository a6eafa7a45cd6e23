package beldetia.util.storage;

/**
 * Gets told how a long running work (such as preloading a storage) proceeds.
 */
public interface ProgressListener {

    void progressStarted();

    /**
     * @param progress the part done, in percent
     */
    void setProgress(int progress);

    void progressFinished();

    void progressCancelled();
}
