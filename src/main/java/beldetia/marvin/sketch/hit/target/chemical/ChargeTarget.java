/*
 * Hit test for an atom's charge label. It first rejects uncharged atoms and pointers far from the
 * atom. It then asks a position calculator, created on first need, for the label centre and
 * compares the distance to it with the hit radius. The same cached calculator is reused when the
 * pointed object is built.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

public class ChargeTarget extends AbstractChemicalTarget {
	private final ChargeContext context;
	private ChargeAtomLabelPositionCalculator calculator;

	ChargeTarget(ChargeContext context, MolPainterTransformations transformations) {
		super(transformations);
		this.context = context;
	}

	@Override
	public boolean contains(Point2D point, double hitRadius) {
		// The cheap charge and proximity checks come first, so the calculator is only created when
		// a hit is possible.
		if (getAtom().hasCharge() && isNearByAtom(point)) {
			// Created once and cached in the field, which is shared with getAsPointedObject.
			if (calculator == null) {
				calculator = new ChargeAtomLabelPositionCalculator(context);
			}
			Point2D chargeCenter = calculator.getPosition();
			return chargeCenter.distance(point) < hitRadius;
		}

		return false;
	}

	private boolean isNearByAtom(Point2D p) {
		DPoint3 mousePos = new DPoint3(p.getX(), p.getY(), 0.0);
		DPoint3 atomPos = context.getTransformedAtomLocation();

		// The atom location from the context is already transformed, so it is compared with the
		// pointer directly. For example, a max bound of 10 accepts pointers closer than 20.
		return atomPos.distance2D(mousePos) < context.getAtomAreaMaxBound() * 2;
	}

	@Override
	public PointedObject getAsPointedObject() {
		// This method can be called without a prior contains call, so it also creates the
		// calculator if it is missing.
		if (calculator == null) {
			calculator = new ChargeAtomLabelPositionCalculator(context);
		}
		return getAtom().getChargeAsPointedObject(calculator);
	}

	private LabelingSubject getAtom() {
		return context.getAtom();
	}
}
