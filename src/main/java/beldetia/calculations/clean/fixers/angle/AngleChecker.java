/*
 * Measures the bond directions around each atom of a 2D layout and records, for every bond that
 * strays more than EPSILON from its expected direction, the rotation (expected minus measured
 * angle, in radians) needed to reach it. checkAngles first builds ring membership from the SSSR,
 * then visits every atom with at least two bonds for which FixerUtil.isRelatedToMultiCenter is
 * false. It applies chain rules (even spacing, a 2π/3 or 4π/3 bend, or a straight line for
 * sequence elements and triple or cumulated double bonds) or ring rules chosen by how many rings
 * hold the atom and how many ring bonds they share. All findings go into the one Result the
 * checker owns, which also marks atoms with a substituent pointing into a ring and whether some
 * atom could not be judged. collectWrongConnectionAngles runs a pass with caller-given sequence
 * elements; check runs one with none and only reports whether nothing needs rotating.
 */
package beldetia.calculations.clean.fixers.angle;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class AngleChecker<T extends BasicStructure & Structure2D & RingSearch> implements Checker<T> {

	/**
	 * Tolerance in radians (about 5.7°) used both to accept an angle as correct and to match
	 * angles against sector multiples.
	 */
	private static final double EPSILON = 0.1;

	/**
	 * Ratio by which the expected angles of two ligands on a ring atom are shifted away from the middle of the free
	 * angle.
	 */
	static final double ANGLE_RATIO = 0.2833333333333333;

	/**
	 * The structure whose stored 2D locations are measured; nothing here moves atoms.
	 */
	private final T structure;

	/**
	 * Atoms flagged here are expected to be linear (angle π between their two bonds) even when
	 * their bond types don't force it.
	 */
	private final BitSet sequenceElements;

	/**
	 * Filled by a single checkAngles run; a checker instance is meant for one pass, since a second
	 * run would add to the same maps.
	 */
	private final Result<T> result;

	/**
	 * 
	 * @param structure
	 * @return true if there are no atoms whose substituents have to be angle corrected
	 */
	@Override
	public boolean check(final T structure) {
		// Builds a fresh checker for the argument with no sequence elements, so the structure held
		// by this instance plays no part in the answer.
		final AngleChecker<T> angleChecker = new AngleChecker<T>(structure, new BitSet());

		return angleChecker.checkAngles().getRequiredRotationAngles().isEmpty();
	}

	private AngleChecker(final T structure, final BitSet sequenceElements) {
		this.structure = structure;
		this.sequenceElements = sequenceElements;

		result = new Result<T>(structure);
	}

	@SuppressWarnings("deprecation")
	public static <T extends BasicStructure & Structure2D & RingSearch> Result<T> collectWrongConnectionAngles(
			final T structure, final BitSet sequenceElements) {

		// A new checker per call keeps the Result of separate calls apart.
		final AngleChecker<T> checker = new AngleChecker<T>(structure, sequenceElements);
		return checker.checkAngles();
	}

	@SuppressWarnings("deprecation")
	private Result<T> checkAngles() {

		// Must run before the loop: calculateAnglesAroundRingAtom reads result.ringInformation,
		// and an atom counts as a ring atom exactly when it is a key there.
		result.ringInformation = initRingInfo();

		for (int i = 0; i < structure.getNodeCount(); i++) {
			if (!FixerUtil.isRelatedToMultiCenter(structure, i)) {
				final int[] connections = structure.getConnectionIndexes(i);

				// Atoms with fewer than two bonds have no angle to check.
				if (connections.length >= 2) {
					Map<Integer, Double> connectionsAndAngleDifferences = Collections.emptyMap();
					if (result.ringInformation.containsKey(i)) {
						// Only the case of an atom in more than two rings with a chain ligand
						// throws; the atom is then skipped and the result is marked as incomplete
						// instead of failing the whole pass.
						try {
							connectionsAndAngleDifferences = calculateAnglesAroundRingAtom(i, connections);
						} catch (final UnsupportedOperationException e) {
							result.setHasUnknownAngles(true);
						}
					} else {
						// With exactly two bonds, a triple bond or two double bonds (a cumulated
						// centre) make the atom linear, just like an explicit sequence element.
						final boolean treatAsSequenceElement = sequenceElements.get(i)
								|| (connections.length == 2 && (hasTripleBond(connections) || bothBondsAreDouble(connections)));
						connectionsAndAngleDifferences = calculateAnglesAroundChainAtom(i, connections,
								treatAsSequenceElement);
					}
					// Only atoms with at least one deviating bond get an entry, so an empty map
					// means the layout passed.
					if (!connectionsAndAngleDifferences.isEmpty()) {
						result.requiredRotationAngles.put(i, connectionsAndAngleDifferences);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Used only with exactly two connections; true when both are DOUBLE.
	 */
	private boolean bothBondsAreDouble(final int[] connections) {
		for (final int connection : connections) {
			if (structure.getBondType(connection) != BondType.DOUBLE) {
				return false;
			}
		}
		return true;
	}

	private boolean hasTripleBond(final int[] connections) {
		for (final int connection : connections) {
			if (structure.getBondType(connection) == BondType.TRIPLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return a map from the indexes of ring atoms to a list of int arrays, one for each containing ring, each holding
	 *         the ring index and the two ring bonds of the atom in that ring
	 */
	private Map<Integer, List<int[]>> initRingInfo() {

		// Each ring atom maps to one {ringIndex, ringBond, ringBond} triple per SSSR ring
		// containing it, so the list length is the number of rings the atom is in.
		final Map<Integer, List<int[]>> ringInformation = new HashMap<Integer, List<int[]>>();

		final int[][] sssr = structure.getSSSR();
		final BitSet[] sssrBonds = structure.getSSSRBondsAsBitSet();

		for (int i = 0; i < sssr.length; i++) {
			for (final int ringAtom : sssr[i]) {
				List<int[]> connectionPairs = ringInformation.get(ringAtom);
				if (connectionPairs == null) {
					connectionPairs = new ArrayList<int[]>();
					ringInformation.put(ringAtom, connectionPairs);
				}

				// The atom's bonds that belong to ring i; in a ring exactly two of them are
				// expected, kept in getConnectionIndexes order.
				final int[] ringBondIndexes = calculateIntersection(structure.getConnectionIndexes(ringAtom),
						sssrBonds[i]);

				connectionPairs.add(new int[] { i, ringBondIndexes[0], ringBondIndexes[1] });
			}
		}
		return ringInformation;
	}

	/**
	 * intArray1 has length of N and bitSet1 has length of M. Then the length of the returned array is always 2 and its
	 * order depends on intArray1.
	 * 
	 * @param intArray1
	 *            ordered array of indexes
	 * @param bitSet
	 *            bit set containing indexes
	 * @return integer array of length 2 containing values contained by bitSet in the order in which each value occurs
	 *         in intArray1
	 */
	private static int[] calculateIntersection(final int[] intArray1, final BitSet bitSet) {

		// Filled left to right as matches are found in intArray1; slots stay 0 when fewer than two
		// indexes match.
		final int[] result = new int[2];

		int posInArray = 0;
		for (final int connection : intArray1) {
			if (bitSet.get(connection)) {
				result[posInArray++] = connection;
			}
		}

		return result;
	}

	/**
	 * Returns a map from bond index to expected minus measured angle for the bonds of a non-ring
	 * atom that deviate by more than EPSILON.
	 */
	private Map<Integer, Double> calculateAnglesAroundChainAtom(final int chainAtomIndex, final int[] connections,
			final boolean treatAsSequenceElement) {

		final Map<Integer, Double> angleDifferences = new HashMap<Integer, Double>();

		if (connections.length == 2) {
			// With two bonds, the first bond's direction is the zero of the angle and only the
			// second bond can be reported.
			final Vector2D referenceVector = calculateReferenceVector(structure, chainAtomIndex, connections[0]);

			final double angle = calculateAngle(structure, referenceVector, chainAtomIndex, connections[1]);

			// atoms in sequence elements are expected to be straight
			double angleDifference;
			if (treatAsSequenceElement) {
				// Example: for a sequence element measured at 2.9 rad the difference is π − 2.9 ≈
				// 0.24, which exceeds EPSILON and is recorded.
				angleDifference = Math.PI - angle;
			} else if (angle - Math.PI > EPSILON) {
				// A bend past π by more than EPSILON is compared with 4π/3 (240°), otherwise with
				// 2π/3 (120°); e.g. 1.745 rad gives 2.094 − 1.745 ≈ 0.35, reported, while 4.30 rad
				// gives 4.189 − 4.30 ≈ −0.11, also reported.
				angleDifference = Math.PI * 4 / 3 - angle;
			} else {
				angleDifference = Math.PI * 2 / 3 - angle;
			}

			if (Math.abs(angleDifference) > EPSILON) {
				angleDifferences.put(connections[1], angleDifference);
			}
		}
		/*
		 * If there are more than 2 connections, the angle starting the most regular
		 * sequence of angles is taken as reference and the other angles are shifted
		 * to be measured from it.
		 */
		else {

			// With n bonds the ideal spacing is 2π/n, e.g. 2.094 rad for three bonds.
			final double angleOfOneSector = 2 * Math.PI / connections.length;

			final int referenceConnection = connections[0];
			final Vector2D referenceVector = calculateReferenceVector(structure, chainAtomIndex, referenceConnection);

			// The empty exclusion set means the reference bond itself is also in the map, next to
			// every other bond of the atom.
			SortedMap<Double, Integer> connectionsAndAngles = calculateAnglesOfConnections(structure, chainAtomIndex,
					structure.getLocation(chainAtomIndex), referenceVector, new BitSet());

			// Picks as start the bond whose angle has the most others at whole multiples of a
			// sector from it; ties go to the smallest angle.
			final Double angleOfReferenceConnection = recalculateReferenceVector(connectionsAndAngles, angleOfOneSector);

			// A start of exactly 0.0 is the direction of connections[0] itself, so it is just
			// removed; any other start shifts all angles so they are measured from it.
			if (angleOfReferenceConnection.doubleValue() == 0.d) {
				connectionsAndAngles.remove(angleOfReferenceConnection);
			} else {
				connectionsAndAngles = modifyAngles(connectionsAndAngles, angleOfReferenceConnection);
			}

			// The k-th remaining bond in ascending angle order is expected k sectors from the
			// start; e.g. three bonds at 0, 2.1 and 4.2 rad expect 2.094 and 4.189, leaving
			// differences of −0.006 and −0.011, both within tolerance.
			int ligandCount = 1;

			for (final Entry<Double, Integer> entry : connectionsAndAngles.entrySet()) {
				final Double currentAngle = entry.getKey();
				final Integer connection = entry.getValue();

				final double angleDifference = angleOfOneSector * ligandCount++ - currentAngle.doubleValue();

				if (Math.abs(angleDifference) > EPSILON) {
					angleDifferences.put(connection, angleDifference);
				}
			}
		}
		return angleDifferences;
	}

	/**
	 * Shifts all angles to be measured from the reference connection, which itself is left out.
	 * 
	 * @param connectionsAndAngles
	 *            angles in ascending order
	 * @param angleOfReferenceConnection
	 * @return the shifted angles in ascending order
	 */
	private static SortedMap<Double, Integer> modifyAngles(final SortedMap<Double, Integer> connectionsAndAngles,
			final Double angleOfReferenceConnection) {

		// Angles within EPSILON of the start (the start bond itself) are left out, so the new map
		// holds only the other bonds.
		final SortedMap<Double, Integer> connectionsAndAnglesNew = new TreeMap<Double, Integer>();

		for (final Entry<Double, Integer> entry : connectionsAndAngles.entrySet()) {
			final Double oldAngle = entry.getKey();
			final Integer connection = entry.getValue();

			// Example with start 1.0: an old angle 0.5 gives difference 0.5 and becomes 2π − 0.5 ≈
			// 5.78; 3.0 gives −2.0 and becomes 2.0; 1.05 is dropped.
			final double angleDifference = angleOfReferenceConnection - oldAngle;
			if (angleDifference > EPSILON) {
				final double newAngle = 2 * Math.PI - angleDifference;
				connectionsAndAnglesNew.put(Double.valueOf(newAngle), connection);
			} else if (angleDifference < -EPSILON) {
				final double newAngle = -angleDifference;
				connectionsAndAnglesNew.put(Double.valueOf(newAngle), connection);
			}
		}
		return connectionsAndAnglesNew;
	}

	/**
	 * @param connectionsAndAngles
	 *            angles of connections in ascending order
	 * @param angleOfOneSector
	 * @return the angle for which the most other angles are spaced by multiples of angleOfOneSector
	 */
	private static Double recalculateReferenceVector(final SortedMap<Double, Integer> connectionsAndAngles,
			final double angleOfOneSector) {

		// The keys are copied in ascending order so list positions match the sorted order that
		// calculateProperAngleCount relies on.
		final List<Double> angles = new ArrayList<Double>((int) (connectionsAndAngles.size() / 0.75 + 2));

		for (final Double angle : connectionsAndAngles.keySet()) {
			angles.add(angle);
		}

		final int[] properAngleCount = calculateProperAngleCount(angles, angleOfOneSector);

		final int indexOfMax = maximalSearch(properAngleCount);

		// The returned value is a key of connectionsAndAngles, so the caller can remove or shift
		// by it.
		return angles.get(indexOfMax);
	}

	/**
	 * Returns the first index holding the maximum, because only a strictly larger count replaces
	 * it.
	 */
	private static int maximalSearch(final int[] goodAngleCount) {

		int indexOfMax = 0;
		int max = goodAngleCount[0];

		for (int i = 1; i < goodAngleCount.length; i++) {
			if (goodAngleCount[i] > max) {
				max = goodAngleCount[i];
				indexOfMax = i;
			}
		}
		return indexOfMax;
	}

	/**
	 * @param angles
	 *            sorted values of bonds in ascending order
	 * @param angleOfOneSector
	 * @return the numbers of angles for each starting value to have that forms an ordered picket fence all around,
	 *         e.g. |---|---|---| is a good sequence of angles while |---|--|--|---| is not:
	 *         {good_number_of_following_angles1, good_number_of_following_angles2, ...}
	 */
	private static int[] calculateProperAngleCount(final List<Double> angles, final double angleOfOneSector) {

		double angleDifference;

		final int[] properAngleCount = new int[angles.size()];

		for (int i = 0; i < angles.size(); i++) {
			for (int j = 0; j < angles.size(); j++) {
				// For a later angle j, counts it when its distance from angle i is within EPSILON
				// of (j − i) sectors.
				if (i < j) {
					angleDifference = angles.get(j).doubleValue() - angles.get(i).doubleValue();
					if (Math.abs(angleDifference - (j - i) * angleOfOneSector) < EPSILON) {
						properAngleCount[i]++;
					}
				} else if (i > j) {
					// For an earlier angle j, the distance is taken as 2π + angle i − angle j and
					// compared with (size − j + i) sectors.
					angleDifference = 2 * Math.PI + angles.get(i).doubleValue() - angles.get(j).doubleValue();
					if (Math.abs(angleDifference - (angles.size() - j + i) * angleOfOneSector) < EPSILON) {
						properAngleCount[i]++;
					}
				}
			}
		}
		return properAngleCount;
	}

	/**
	 * Angle between the reference vector and the bond from the atom to its neighbour over the
	 * given connection, as returned by Vector2D.getAngle.
	 */
	private static <T extends BasicStructure & Structure2D> double calculateAngle(final T structure,
			final Vector2D referenceVector, final int referenceAtom, final int connection) {

		final Vector2D vector = new Vector2D(structure.getLocation(referenceAtom),
				structure.getLocation(FixerUtil.getOtherAtom(structure, connection, referenceAtom)));

		return Vector2D.getAngle(referenceVector, vector);
	}

	/**
	 * The vector from the atom to its neighbour over the given bond, used as the zero direction of
	 * angle measurements.
	 */
	private static <T extends BasicStructure & Structure2D> Vector2D calculateReferenceVector(final T structure,
			final int referenceAtom, final int referenceConnection) {

		final int otherAtom = FixerUtil.getOtherAtom(structure, referenceConnection, referenceAtom);

		return new Vector2D(structure.getLocation(referenceAtom), structure.getLocation(otherAtom));
	}

	/**
	 * Chooses the rule by ring count and by how many distinct ring bonds the rings use at this
	 * atom; an atom whose bonds are all ring bonds needs no check.
	 */
	private Map<Integer, Double> calculateAnglesAroundRingAtom(final int ringAtomIndex, final int[] connections) {

		final List<int[]> ringsAndRingBonds = result.ringInformation.get(ringAtomIndex);

		if (ringsAndRingBonds.size() == 1) {
			if (connections.length == 2) {
				// 2 connections: they are around the ring
				return Collections.emptyMap();
				// more than 2 connections: check these substituents
			} else {
				return checkAtomInOneRing(ringAtomIndex, ringsAndRingBonds.get(0));
			}
		}
		// atom contained by two rings
		else if (ringsAndRingBonds.size() == 2) {
			// Two rings share one bond when their bonds at this atom number 3 (fused), share both
			// when they number 2 (bridged), and share none when they number 4 (spiro).
			final BitSet ringBonds = collectRingBonds(ringsAndRingBonds);

			if (ringBonds.cardinality() == 3) {
				// fused ring atom, the rings share one bond
				if (connections.length == 3) {
					return Collections.emptyMap();
				} else {
					// A fused atom with a fourth or later bond has chain ligands that must sit in
					// the outer angle of both rings.
					return checkAtomInFusedRings(ringAtomIndex, connections, ringsAndRingBonds, ringBonds);
				}
			} else if (ringBonds.cardinality() == 2) {
				if (connections.length == 2) {
					// the rings share both bonds
					return Collections.emptyMap();
				} else {
					// both rings share the same bonds of the atom (bridged structure)
					return checkAtomInOneRing(ringAtomIndex, ringsAndRingBonds.get(0));
				}
			} else {
				// Reached when the two rings use four distinct bonds here, i.e. the atom joins
				// them at a single point.
				return checkSpiroAtom(ringAtomIndex, connections, ringsAndRingBonds, ringBonds);
			}
		}
		// more than 2 containing rings: only atoms without chain ligands can be handled
		else if (ringsAndRingBonds.size() > 2) {
			final BitSet ringBonds = collectRingBonds(ringsAndRingBonds);

			// it would be complex to see both the chain branches and ensuring the angle conventions between them
			// without knowing the whole structure/part of the structure
			if (hasChainLigand(ringAtomIndex, ringBonds)) {
				// Caught in checkAngles, where it sets hasUnknownAngles instead of stopping the
				// pass.
				throw new UnsupportedOperationException(
						"The checker can not tell whether a chain ligand of an atom in more than 3 rings angles the required angle as it depends on the whole (ring) system");
			}
			return Collections.emptyMap();
		} else {
			throw new IllegalArgumentException("An atom contained by zero rings should not be checked here");
		}
	}

	/**
	 * True when some bond of the atom is not among the given ring bonds.
	 */
	private boolean hasChainLigand(final int ringAtomIndex, final BitSet ringBonds) {
		for (final int connection : structure.getConnectionIndexes(ringAtomIndex)) {
			if (!ringBonds.get(connection)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Union of the two ring bonds listed for each ring containing the atom; bonds shared by rings
	 * are set once, which is what the cardinality tests rely on.
	 */
	private BitSet collectRingBonds(final List<int[]> ringIndexAndRingBondPair) {
		final BitSet ringBonds = new BitSet(structure.getConnectionCount());
		for (final int[] ringInfo : ringIndexAndRingBondPair) {
			ringBonds.set(ringInfo[1]);
			ringBonds.set(ringInfo[2]);
		}
		return ringBonds;
	}

	/**
	 * Checks the chain ligands of an atom shared by two fused rings.
	 */
	private Map<Integer, Double> checkAtomInFusedRings(final int ringAtomIndex, final int[] connections,
			final List<int[]> ringsAndRingBonds, final BitSet ringConnections) {

		// Measures every chain ligand from one ring bond chosen from both rings, so the angle up
		// to the farthest ring bond is the region the rings fill.
		final Point2D ringAtomLocation = structure.getLocation(ringAtomIndex);

		final int[] ringAndRingBonds1 = ringsAndRingBonds.get(0);
		final int[] ringAndRingBonds2 = ringsAndRingBonds.get(1);

		final Vector2D referenceVectorInRing1 = calculateRingReferenceBond(structure, ringAtomIndex, ringAtomLocation,
				ringAndRingBonds1[1], ringAndRingBonds1[2]);

		final Vector2D referenceVectorInRing2 = calculateRingReferenceBond(structure, ringAtomIndex, ringAtomLocation,
				ringAndRingBonds2[1], ringAndRingBonds2[2]);

		// First picks the base bond in each ring, then between those two, so the measurement
		// starts at one edge of the combined ring region.
		final Vector2D referenceVector = getBaseForSmallerPositiveAngle(referenceVectorInRing1, referenceVectorInRing2);

		final SortedMap<Double, Integer> anglesOfChainConnections = calculateChainLigandAngles(structure, ringAtomIndex,
				connections, ringConnections, referenceVector);

		// The largest angle from the reference to any of the three ring bonds, i.e. the span taken
		// by both rings together.
		final double referenceAngle = getReferenceAngle(structure, ringAtomIndex, ringAtomLocation, ringConnections,
				referenceVector);

		// A chain ligand with a smaller angle than the ring span lies inside the rings, which is
		// recorded for the atom in addition to any rotation.
		if (checkWrongOrientedConnections(anglesOfChainConnections.keySet(), referenceAngle)) {
			result.atomsWithBondInsideOfRing.set(ringAtomIndex);
		}

		final int chainLigandCount = connections.length - ringConnections.cardinality();
		// Chain ligands are spread evenly over the free angle; e.g. a span of 4.189 rad and one
		// ligand gives a gap of 2.094/2 = 1.047, so the ligand is expected at 5.236 rad.
		final double angleDifference = (2 * Math.PI - referenceAngle) / (chainLigandCount + 1);

		final Map<Integer, Double> connectionsAndAngleDifferences = new HashMap<Integer, Double>();

		int chainLigand = 1;
		for (final Entry<Double, Integer> angleAndBond : anglesOfChainConnections.entrySet()) {

			final double angle = angleAndBond.getKey().doubleValue();
			final Integer connection = angleAndBond.getValue();

			final double differenceFromExpected = referenceAngle + angleDifference * chainLigand++ - angle;

			if (Math.abs(differenceFromExpected) > EPSILON) {
				connectionsAndAngleDifferences.put(connection, differenceFromExpected);
			}
		}
		return connectionsAndAngleDifferences;
	}

	/**
	 * @return the largest angle between the reference vector and the given ring bonds
	 */
	private static <T extends BasicStructure & Structure2D & RingSearch> double getReferenceAngle(final T structure,
			final int ringAtomIndex, final Point2D ringAtomLocation, final BitSet ringConnections,
			final Vector2D referenceVector) {

		// Starts at 0 so the result is the maximum over all set ring bonds, the reference bond
		// itself included.
		double referenceAngle = 0.d;
		for (int i = ringConnections.nextSetBit(0); i >= 0; i = ringConnections.nextSetBit(i + 1)) {

			final Point2D locationRingBond1OtherAtom = structure.getLocation(FixerUtil.getOtherAtom(structure, i,
					ringAtomIndex));
			final Vector2D vectorBond = new Vector2D(ringAtomLocation, locationRingBond1OtherAtom);
			final double angle = Vector2D.getAngle(referenceVector, vectorBond);

			if (angle > referenceAngle) {
				referenceAngle = angle;
			}
		}
		return referenceAngle;
	}

	private static <T extends BasicStructure & Structure2D & RingSearch> SortedMap<Double, Integer> calculateChainLigandAngles(
			final T structure, final int ringAtomIndex, final int[] connections, final BitSet ringConnections,
			final Vector2D referenceVector) {

		final SortedMap<Double, Integer> anglesOfChainConnections = new TreeMap<Double, Integer>();
		for (final int connection : connections) {
			if (!ringConnections.get(connection)) {
				double angle = calculateAngle(structure, referenceVector, ringAtomIndex, connection);

				// Nudging a repeated angle by one ulp keeps two ligands with equal angles from
				// overwriting each other in the sorted map.
				while (anglesOfChainConnections.containsKey(angle)) {
					angle += Math.ulp(angle);
				}

				anglesOfChainConnections.put(angle, connection);
			}
		}
		return anglesOfChainConnections;
	}

	private Map<Integer, Double> checkSpiroAtom(final int ringAtomIndex, final int[] connections,
			final List<int[]> ringsAndRingBonds, final BitSet ringConnections) {

		final Point2D ringAtomLocation = structure.getLocation(ringAtomIndex);

		final int[] ringAndRingBonds1 = ringsAndRingBonds.get(0);
		final int[] ringAndRingBonds2 = ringsAndRingBonds.get(1);

		// Interior angle of a regular ring of that size, π(n − 2)/n; e.g. 3π/5 ≈ 1.885 for five
		// atoms and 2π/3 ≈ 2.094 for six.
		final int ringSize1 = structure.getSSSR()[ringAndRingBonds1[0]].length;
		final int ringSize2 = structure.getSSSR()[ringAndRingBonds2[0]].length;

		final double ringAngle1 = Math.PI * (ringSize1 - 2) / ringSize1;
		final double ringAngle2 = Math.PI * (ringSize2 - 2) / ringSize2;

		final Vector2D referenceVectorInRing1 = calculateRingReferenceBond(structure, ringAtomIndex, ringAtomLocation,
				ringAndRingBonds1[1], ringAndRingBonds1[2]);
		final Vector2D referenceVectorInRing2 = calculateRingReferenceBond(structure, ringAtomIndex, ringAtomLocation,
				ringAndRingBonds2[1], ringAndRingBonds2[2]);

		// the angle between the two ring reference vectors
		final double ringReferenceConnectionAngle = Vector2D.getAngle(referenceVectorInRing1, referenceVectorInRing2);

		// Ring 1 fills 0..ringAngle1 and ring 2 should start at expectedAngle, so their bisectors
		// at ringAngle1/2 and expectedAngle + ringAngle2/2 lie π apart; e.g. five- and
		// six-membered rings give π + 0.942 − 1.047 ≈ 3.037 rad.
		final double expectedAngle = Math.PI + ringAngle1 / 2 - ringAngle2 / 2;

		final Map<Integer, Double> connectionsAndAngleDifferences = new HashMap<Integer, Double>();

		double differenceFromExpected = expectedAngle - ringReferenceConnectionAngle;
		if (Math.abs(differenceFromExpected) > EPSILON) {
			// A wrong angle between the rings is reported as a rotation of one ring bond of the
			// second ring.
			connectionsAndAngleDifferences.put(ringAndRingBonds2[1], differenceFromExpected);
		}

		// A spiro atom has four ring bonds; every further bond is a chain ligand.
		final int chainLigandCount = connections.length - 4;

		if (chainLigandCount == 0) {
			return connectionsAndAngleDifferences;
		}

		final SortedMap<Double, Integer> anglesOfChainConnections = calculateChainLigandAngles(structure, ringAtomIndex,
				connections, ringConnections, referenceVectorInRing1);

		if (checkWrongOrientedConnectionsAroundSpiroAtom(anglesOfChainConnections.keySet(), ringAngle1, ringAngle2,
				ringReferenceConnectionAngle)) {
			result.atomsWithBondInsideOfRing.set(ringAtomIndex);
		}

		// Ligands below expectedAngle lie in the gap between ring 1 and ring 2; the rest belong to
		// the gap after ring 2.
		int chainLigandCountInSlice1 = 0;
		for (final double angle : anglesOfChainConnections.keySet()) {
			if (angle < expectedAngle) {
				chainLigandCountInSlice1++;
			} else {
				break;
			}
		}

		final int chainLigandCountInSlice2 = chainLigandCount - chainLigandCountInSlice1;

		final double[] expectedAngles = calculateExpectedAnglesAroundSpiroAtom(ringAngle1, expectedAngle, ringAngle2,
				chainLigandCountInSlice1, chainLigandCountInSlice2);

		int posInArray = 0;
		for (final Entry<Double, Integer> angleAndBond : anglesOfChainConnections.entrySet()) {
			final double angle = angleAndBond.getKey().doubleValue();

			final Integer connection = angleAndBond.getValue();

			// expectedAngles is built in the same ascending order as the map, so the position
			// counter pairs each ligand with its slot.
			differenceFromExpected = expectedAngles[posInArray++] - angle;
			if (Math.abs(differenceFromExpected) > EPSILON) {
				connectionsAndAngleDifferences.put(connection, differenceFromExpected);
			}
		}
		return connectionsAndAngleDifferences;
	}

	private static boolean checkWrongOrientedConnectionsAroundSpiroAtom(final Set<Double> angles,
			final double ringAngle1, final double ringAngle2, final double angleOfRingReferenceConnections) {

		for (final double angle : angles) {

			// Flags a ligand inside ring 1 (below ringAngle1) or inside ring 2, whose sector is
			// taken from the measured angle between the ring reference bonds.
			if (angle < ringAngle1
					|| (angle > angleOfRingReferenceConnections && angle < angleOfRingReferenceConnections + ringAngle2)) {
				return true;
			}
		}
		return false;
	}

	private static double[] calculateExpectedAnglesAroundSpiroAtom(final double ringAngle1,
			final double expectedAngle, final double ringAngle2, final int chainLigandCountInSlice1,
			final int chainLigandCountInSlice2) {

		final double[] expectedAngles = new double[chainLigandCountInSlice1 + chainLigandCountInSlice2];

		double baseAngle = ringAngle1;
		// Each gap holds its ligands evenly spaced; e.g. two six-membered rings give expectedAngle
		// π, so one ligand in the first gap is expected at 2.094 + 1.047/2 ≈ 2.618 rad.
		double angleDifference = (expectedAngle - baseAngle) / (chainLigandCountInSlice1 + 1);

		for (int i = 0; i < chainLigandCountInSlice1; i++) {
			expectedAngles[i] = baseAngle + angleDifference * (i + 1);
		}

		// The second gap runs from the far edge of ring 2 up to 2π; for two six-membered rings one
		// ligand there is expected at 5.236 + 1.047/2 ≈ 5.760 rad.
		baseAngle = expectedAngle + ringAngle2;
		angleDifference = (2 * Math.PI - baseAngle) / (chainLigandCountInSlice2 + 1);

		for (int i = 0; i < chainLigandCountInSlice2; i++) {
			expectedAngles[i + chainLigandCountInSlice1] = baseAngle + angleDifference * (i + 1);
		}

		return expectedAngles;
	}

	/**
	 * Handles a ring atom with substituents, measuring them from the ring bond chosen by
	 * calculateRingReferenceBond, so the ring interior spans 0 to the angle of the other ring
	 * bond.
	 */
	private Map<Integer, Double> checkAtomInOneRing(final int ringAtomIndex, final int[] ringAndRingBonds) {

		final Point2D ringAtomLocation = structure.getLocation(ringAtomIndex);

		final int ringBond1 = ringAndRingBonds[1];
		final int ringBond2 = ringAndRingBonds[2];

		final Vector2D referenceVector = calculateRingReferenceBond(structure, ringAtomIndex, ringAtomLocation,
				ringBond1, ringBond2);

		final BitSet ringBonds = new BitSet(structure.getConnectionCount());
		ringBonds.set(ringBond1);
		ringBonds.set(ringBond2);

		// With only the two ring bonds given, this is the angle to the second ring bond, i.e. the
		// ring's inner angle at this atom.
		final double innerAngleOfRing = getReferenceAngle(structure, ringAtomIndex, ringAtomLocation, ringBonds,
				referenceVector);

		final SortedMap<Double, Integer> anglesOfBonds = calculateAnglesOfConnections(structure, ringAtomIndex,
				ringAtomLocation, referenceVector, ringBonds);

		if (checkWrongOrientedConnections(anglesOfBonds.keySet(), innerAngleOfRing)) {
			result.atomsWithBondInsideOfRing.set(ringAtomIndex);
		}

		final Map<Integer, Double> connectionsAndAngleDifferences = new HashMap<Integer, Double>();
		final double[] expectedAngles = calculateExpectedAnglesSorted(innerAngleOfRing, anglesOfBonds.size());

		int i = 0;
		for (final Entry<Double, Integer> angleAndBondIndex : anglesOfBonds.entrySet()) {
			final double differenceFromExpected = expectedAngles[i++] - angleAndBondIndex.getKey();

			// Uses a slightly wider tolerance (0.11 rad) than the chain and fused checks.
			if (Math.abs(differenceFromExpected) > EPSILON + 0.01) {
				connectionsAndAngleDifferences.put(angleAndBondIndex.getValue(), Double.valueOf(differenceFromExpected));
			}
		}
		return connectionsAndAngleDifferences;
	}

	/**
	 * True when any angle falls below the given limit, i.e. a ligand points into the excluded ring
	 * region.
	 */
	private static boolean checkWrongOrientedConnections(final Set<Double> angles, final double minimalAngle) {

		for (final double angle : angles) {
			if (angle < minimalAngle) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whichever of the two ring bond vectors the other one lies at a non-negative cross
	 * product from, so each ring is measured from the same side.
	 */
	private static <T extends BasicStructure & Structure2D> Vector2D calculateRingReferenceBond(final T structure,
			final int ringAtomIndex, final Point2D ringAtomLocation, final int ringBond1, final int ringBond2) {

		final Point2D locationRingBond1OtherAtom = structure.getLocation(FixerUtil.getOtherAtom(structure, ringBond1,
				ringAtomIndex));
		final Vector2D vectorBond1 = new Vector2D(ringAtomLocation, locationRingBond1OtherAtom);

		final Point2D locationRingBond2OtherAtom = structure.getLocation(FixerUtil.getOtherAtom(structure, ringBond2,
				ringAtomIndex));
		final Vector2D vectorBond2 = new Vector2D(ringAtomLocation, locationRingBond2OtherAtom);

		return getBaseForSmallerPositiveAngle(vectorBond1, vectorBond2);
	}

	private static Vector2D getBaseForSmallerPositiveAngle(final Vector2D vectorBond1, final Vector2D vectorBond2) {

		// A non-negative cross product v1 × v2 means v2 is reached from v1 by a turn of at most π
		// in the positive direction, so v1 is kept; collinear vectors also keep v1.
		final int crossSign = calculateCrossProductSign(vectorBond1, vectorBond2);
		final Vector2D referenceVector;
		if (crossSign > 0) {
			referenceVector = vectorBond1;
		} else {
			referenceVector = vectorBond2;
		}
		return referenceVector;
	}

	private static double[] calculateExpectedAnglesSorted(final double excludedAngle, final int ligandCount) {
		final double[] expectedAngles = new double[ligandCount];
		if (ligandCount == 1) {
			// One ligand goes to the bisector of the free angle, opposite the ring's inner
			// bisector; e.g. an inner angle of 2.094 gives 3.665 rad.
			expectedAngles[0] = Math.PI + excludedAngle / 2;
		} else if (ligandCount == 2) {
			// the two ligands are placed around the middle of the free angle, spread by ANGLE_RATIO
			final double freeAngle = 2 * Math.PI - excludedAngle;
			// Example for an inner angle of 120°: the free angle is 240°, so the ligands are
			// expected at 120 + 240·0.358 ≈ 206° and 120 + 240·0.642 ≈ 274°, 68° apart.
			expectedAngles[0] = excludedAngle + (freeAngle * (1 - ANGLE_RATIO) / 2);
			expectedAngles[1] = excludedAngle + (freeAngle * (1 + ANGLE_RATIO) / 2);
		} else {
			// Three or more ligands are spread evenly with ligandCount + 1 equal gaps over the
			// free angle.
			final double difference = (2 * Math.PI - excludedAngle) / (ligandCount + 1);
			for (int i = 0; i < ligandCount; i++) {
				expectedAngles[i] = excludedAngle + difference * (i + 1);
			}
		}
		return expectedAngles;
	}

	/**
	 * @param excludedBonds
	 *            bonds whose angle with the reference bond should not be counted
	 * @return an ordered map whose keys are angles that the connection bonds and the reference bond enclose
	 */
	private static <T extends BasicStructure & Structure2D> SortedMap<Double, Integer> calculateAnglesOfConnections(
			final T structure, final int referenceAtom, final Point2D referenceAtomLocation,
			final Vector2D referenceVector, final BitSet excludedBonds) {
		// Angles are sorted ascending, so iteration order matches the expected angle arrays built
		// by the callers.
		final SortedMap<Double, Integer> angleAndBond = new TreeMap<Double, Integer>();

		double angle;
		for (final int connection : structure.getConnectionIndexes(referenceAtom)) {
			if (!excludedBonds.get(connection)) {
				final Point2D otherAtomLocation = structure.getLocation(FixerUtil.getOtherAtom(structure, connection,
						referenceAtom));
				final Vector2D vector = new Vector2D(referenceAtomLocation, otherAtomLocation);
				angle = Vector2D.getAngle(referenceVector, vector);

				// Equal angles are separated by one ulp each so no bond is lost from the map.
				while (angleAndBond.containsKey(angle)) {
					angle += Math.ulp(angle);
				}

				angleAndBond.put(angle, connection);
			}
		}
		return angleAndBond;
	}

	private static int calculateCrossProductSign(final Vector2D vector1, final Vector2D vector2) {
		return vector1.getX() * vector2.getY() - vector1.getY() * vector2.getX() >= 0 ? 1 : -1;
	}

	/**
	 * Holds the outcome of one pass: per atom, the bond rotations needed, plus ring membership,
	 * atoms with a ligand inside a ring, and whether some atom was skipped.
	 */
	public final static class Result<T extends BasicStructure & Structure2D> implements BondCheckerResult<T> {

		private final T structure;

		/** map from ring atoms to information about them */
		private Map<Integer, List<int[]>> ringInformation;
		/**
		 * Atom index to (bond index to expected minus measured angle); a bond can appear under
		 * both of its atoms.
		 */
		private final Map<Integer, Map<Integer, Double>> requiredRotationAngles;
		/**
		 * Atoms with a ligand found inside the ring region, set by the ring checks.
		 */
		private final BitSet atomsWithBondInsideOfRing;

		/**
		 * null if no checking has been done yet
		 */
		private Set<Integer> invalidBonds = null;

		private boolean hasUnknownAngles = false;

		private Result(final T structure) {
			this.structure = structure;
			this.requiredRotationAngles = new HashMap<Integer, Map<Integer, Double>>();
			this.atomsWithBondInsideOfRing = new BitSet(structure.getNodeCount());
		}

		Map<Integer, List<int[]>> getRingInformation() {
			return ringInformation;
		}

		public Map<Integer, Map<Integer, Double>> getRequiredRotationAngles() {
			return requiredRotationAngles;
		}

		/**
		 * Computed on first call and cached, so entries added to requiredRotationAngles afterwards
		 * are not reflected.
		 */
		@Override
		public Set<Integer> getInvalidBonds() {
			if (invalidBonds == null) {
				invalidBonds = collectInvalidBonds(requiredRotationAngles);
			}

			return invalidBonds;
		}

		/**
		 * @param connectionsAndAngleDifferences
		 *            map containing the angles in which to rotate ligands
		 * @return a set of indexes of bonds whose orientation has to be corrected
		 */
		private Set<Integer> collectInvalidBonds(final Map<Integer, Map<Integer, Double>> connectionsAndAngleDifferences) {

			// The union of the bond keys of all atoms; a bond reported by both of its end atoms
			// appears once.
			final Set<Integer> invalidBonds = new SetWithBitSet(structure.getConnectionCount());

			for (final Map<Integer, Double> connectionsAndAngleDifference : connectionsAndAngleDifferences.values()) {
				invalidBonds.addAll(connectionsAndAngleDifference.keySet());
			}

			return invalidBonds;
		}

		@Override
		public T getStructure() {
			return structure;
		}

		BitSet getAtomsWithBondInsideOfRing() {
			return atomsWithBondInsideOfRing;
		}

		/**
		 * True when an atom in more than two rings with a chain ligand was skipped, so an empty
		 * rotation map does not prove the layout is correct.
		 */
		public boolean hasUnknownAngles() {
			return hasUnknownAngles;
		}

		void setHasUnknownAngles(final boolean unknownAngles) {
			hasUnknownAngles = unknownAngles;
		}
	}
}
