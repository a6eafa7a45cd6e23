/*
 * Gathers hitable objects for one structure by asking each registered collector to build targets
 * from the document and the current painter transformations. Collectors are added through
 * addCollector, at most one per exact runtime class. getHitableObjects rebuilds the list on every
 * call, joining the collectors' results in the order the collectors were registered.
 */
package beldetia.marvin.sketch.hit.target;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.DetectionTarget;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.MDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Default detectionTarget implementation.
 */
public class DefaultDetectionTarget implements DetectionTarget {

	private MolPainterTransformations transformations;
	private MDocument structure;
	private List<TargetCollector> collectors = new ArrayList<TargetCollector>();

	public DefaultDetectionTarget(MDocument structure, MolPainterTransformations transformations) {
		this.structure = structure;
		this.transformations = transformations;
	}

	@Override
	public Iterable<Hitable> getHitableObjects() {
		// A new list is built on every call; with no collectors registered the result is empty.
		ArrayList<Hitable> targets = new ArrayList<Hitable>();

		for (TargetCollector collector : collectors) {
			targets.addAll(collector.collectTargets(structure, transformations));
		}

		return targets;
	}

	@Override
	public void addCollector(TargetCollector collector) {
		// only one collector per collector class is allowed
		for (TargetCollector c : collectors) {
			// Uses exact class equality, so an instance of a subclass of a registered collector is
			// still accepted. On a duplicate, the exception is thrown before anything is added, so
			// the list is left unchanged.
			if (c.getClass().equals(collector.getClass())) {
				throw new IllegalArgumentException("The detectionTarget already contains a(n) " + collector.getClass() + " instance");
			}
		}

		collectors.add(collector);

	}
}
