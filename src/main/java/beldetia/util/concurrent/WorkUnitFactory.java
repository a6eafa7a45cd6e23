package beldetia.util.concurrent;

/**
 * Creates the work units of a concurrent run.
 */
public interface WorkUnitFactory {

    /**
     * Processors wrap any failure of this method in an ExecutionException.
     */
    WorkUnit createWorkUnit() throws Exception;
}
