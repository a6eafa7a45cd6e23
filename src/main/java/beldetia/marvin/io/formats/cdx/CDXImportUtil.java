package beldetia.marvin.io.formats.cdx;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

/**
 * A class implementing several routines to handle the differences between the cdx and the mrv format,
 * for example positioning coordinates.
 */
public class CDXImportUtil {

	/**
	 * Every bond between any two of the given atoms becomes aromatic, including chords between
	 * non-adjacent ring atoms if such bonds exist.
	 */
	static void convertRingBondsToAromatic(Molecule mol, int[] ringAtomIndexes) {
		Set<MolBond> ringBonds = getRingBonds(mol, ringAtomIndexes);
		for (MolBond bond : ringBonds) {
			bond.setType(BondType.AROMATIC.ordinal());
		}
	}

	/**
	 * Tries every ordered pair of ring atoms, so each bond is met twice and a self pair is also
	 * tried; the set removes duplicates. Cost grows with the square of the ring size.
	 */
	static Set<MolBond> getRingBonds(Molecule mol, int[] ringAtomIndexes) {
		Set<MolBond> ringBonds = new HashSet<>();

		for (int index1 : ringAtomIndexes) {
			for (int index2 : ringAtomIndexes) {
				MolBond bond = mol.getAtom(index1).getBondTo(mol.getAtom(index2));

				if (bond != null) {
					ringBonds.add(bond);
				}
			}
		}

		return ringBonds;
	}

	/**
	 * Calculate ring that contains all the points. If there are multiple ring
	 * that fulfills this requirement, one of them will be returned. Returns null
	 * if there is no such ring.
	 *
	 * @param mol    molecule
	 * @param points points to check
	 * @return ring containing all the points or null
	 */
	static int[] calculateContainingRing(Molecule mol, MPoint[] points) {

		// Rings are tried in SSSR order and the first match wins, so which ring is returned
		// depends on that order.
		int[][] sssr = mol.getSSSR();

		for (int i = 0; i < sssr.length; i++) {
			DPoint3 center = calcCenter(sssr[i], mol);
			double radius = calcRadius(sssr[i], mol, center);

			boolean allIn = true;
			// With no points, allIn stays true and the first ring is returned; with no rings,
			// null.
			for (int j = 0; j < points.length; j++) {
				MPoint mPoint = points[j];
				double distance = center.distance(mPoint.getLocation());

				// The small tolerance keeps points lying exactly on the boundary from failing
				// through rounding error.
				if (distance > radius + 1e-07) {
					allIn = false;
					break;
				}
			}

			if (allIn) {
				return sssr[i];
			}
		}

		return null;
	}

	private static DPoint3 calcCenter(int[] ring, Molecule mol) {

		double x = 0.0;
		double y = 0.0;
		double z = 0.0;

		for (int i = 0; i < ring.length; i++) {
			MolAtom ma = mol.getAtom(ring[i]);
			x += ma.getX();
			y += ma.getY();
			z += ma.getZ();
		}

		// An empty ring would divide by zero here and give NaN coordinates.
		x /= ring.length;
		y /= ring.length;
		z /= ring.length;

		return new DPoint3(x, y, z);
	}

	private static double calcRadius(int[] ring, Molecule mol, DPoint3 center) {
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;

		for (int i = 0; i < ring.length; i++) {
			MolAtom ma = mol.getAtom(ring[i]);
			x = Math.max(x, Math.abs(ma.getX() - center.x));
			y = Math.max(y, Math.abs(ma.getY() - center.y));
			z = Math.max(z, Math.abs(ma.getZ() - center.z));
		}

		// Radius is the half-diagonal of the bounding box scaled by the square root of 2, so it
		// over-covers the ring. Example: a ring with max offsets 1, 1, 0 gives sqrt(2)*sqrt(2) =
		// 2.
		return Math.sqrt(2.0) * Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
	}
}
