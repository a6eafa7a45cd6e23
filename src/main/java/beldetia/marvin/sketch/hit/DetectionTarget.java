package beldetia.marvin.sketch.hit;

/**
 * Interface class for the classes that provides hitable objects
 * 
 */
public interface DetectionTarget {
    /**
     * Add collector
     * 
     * @param collector target collector
     */
    public void addCollector(TargetCollector collector);

    /**
     * Get collect targets
     * 
     * @return Iterable hitable objects
     */
    public Iterable<Hitable> getHitableObjects();
}
