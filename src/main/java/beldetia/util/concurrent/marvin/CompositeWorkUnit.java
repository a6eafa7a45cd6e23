package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Runs several work units on the parts of one composite input (an Object[] with one element per
 * unit) and returns their results as an Object[] in the same order.
 */
public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits;

    public CompositeWorkUnit(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    public void setInput(Object obj) throws ExecutionException {
        // The input must be an Object[] with at least one element per unit; otherwise a
        // ClassCastException or ArrayIndexOutOfBoundsException is thrown.
        Object[] inputs = (Object[]) obj;
        for (int i = 0; i < workUnits.length; i++) {
            workUnits[i].setInput(inputs[i]);
        }
    }

    public Object call() throws Exception {
        Object[] results = new Object[workUnits.length];
        // Units run one after the other on the calling thread; the first failure stops the rest
        // and is thrown.
        for (int i = 0; i < workUnits.length; i++) {
            results[i] = workUnits[i].call();
        }
        return results;
    }
}
