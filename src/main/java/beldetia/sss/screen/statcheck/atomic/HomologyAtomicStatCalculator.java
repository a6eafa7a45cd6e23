/*
 * Builds per-element count ranges, keyed by atomic number, for a homology-group query atom.
 * calculateStatistics returns an empty storage when the atom's properties cannot apply. Otherwise
 * it takes a baseline from the group kind (carbonic, hetero, metallic, any atom or unknown) and
 * then narrows that baseline with the atom's properties. Every narrowing step goes through
 * intersectAtomTypesRange, which passes setRange a minimum no lower and a maximum no higher than
 * the stored ones. A failure while reading the properties turns every range into [0,0].
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.common.util.IntRange;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.struc.MolAtom;

import java.util.Set;

/**
 * Holds only static helpers; all calculation state lives in the AtomicStatComponentStorage that
 * each call creates and returns.
 */
public class HomologyAtomicStatCalculator {

    /**
     * The baseline must be built before applyPropertyConstraints, because that step only narrows
     * ranges already stored. atomTypeCount bounds the atomic numbers the baseline loops visit. An
     * IllegalArgumentException for an unhandled group is not caught here and reaches the caller.
     */
    public static AtomicStatComponentStorage calculateStatistics(final MolAtom hgAtom, final int atomTypeCount) {
        if (HomologyPropertyChecker.hasNonApplicableProperties(new HomologyProperties(hgAtom), hgAtom)) {
            // group homology atom cannot be matched, so it doesn't make sense to calculate statistics
            return new AtomicStatComponentStorage();
        }
        AtomicStatComponentStorage statistics = calculateStatisticsWithoutRestriction(hgAtom, atomTypeCount);
        applyPropertyConstraints(statistics, hgAtom);
        return statistics;
    }

    public static AtomicStatComponentStorage calculateStatistics(final MolAtom hgAtom) {
        // The default of 118 makes the baseline loops cover atomic numbers 1 to 118.
        return calculateStatistics(hgAtom, 118);
    }
    
    // applies properties to the statistics
    private static void applyPropertyConstraints(final AtomicStatComponentStorage statistics, final MolAtom hgAtom) {
        // The properties are read once and shared by every step. A throw from any step skips the
        // steps after it and falls into the reset below.
        try {
            HomologyProperties hp = new HomologyProperties(hgAtom);
            applyAtomTypeConstraints(statistics, hp);
            applyOtherHeteroAtomsConstraints(statistics, hp);
            applyDeuteriumTritiumConstraint(statistics, hp);
            applyNumberOfRingsConstraint(statistics, hp, hgAtom);
            applyNumberOfRingAtomsConstraints(statistics, hp, hgAtom);
        } catch (IllegalArgumentException ex) {
            // cannot apply any constraints --> nothing can be matched
            int atomTypeCount = statistics.size();
            // Sets indices 0 to size()-1 to [0,0], so no element count can satisfy the atom.
            for (int atNo = 0; atNo < atomTypeCount; ++atNo) {
                statistics.setRange(atNo, 0, 0);
            }
        }
    }
    
    /**
     * Only cyclic groups are narrowed here. A carbonic ring group takes the ring-atom range
     * directly as its carbon range. A hetero ring group keeps each minimum at 0 and caps each
     * accepted hetero type, atomic numbers 2 to 118, at the ring-atom maximum, since one element
     * need not fill the ring alone. Example: ring atoms [5,7] give carbon [5,7] for a carbonic
     * group, or [0,7] for each accepted hetero type.
     */
    private static void applyNumberOfRingAtomsConstraints(final AtomicStatComponentStorage statistics, 
                                                        final HomologyProperties hp,
                                                        final MolAtom hgAtom) {
        IntRange ringAtomRange = hp.getNumberOfRingAtoms();
        if (ringAtomRange == null) {
            return;
        }
        String pseudo = hgAtom.getAliasstr();
        if (!HomologyUtil.isCyclicHomology(pseudo)) {
            return;
        }
        HomologyGroup hg = HomologyGroup.get(pseudo);
        if (hg.isCarbonic()) {
            intersectAtomTypesRange(statistics, 6, ringAtomRange);
        } else {
            IntRange constraint = new IntRange(0, ringAtomRange.max());
            for (int i = 2; i <= 118; ++i) {
                if (HomologyMatcher.isAcceptedHeteroAtomType(i)) {
                    intersectAtomTypesRange(statistics, i, constraint);
                }
            }
        }
    }

    /**
     * With no explicit ring count, a fused ring type still implies at least 2 rings; any other
     * fuseness leaves the stats unchanged. Only carbonic groups are narrowed: carbon gets a
     * minimum of rings.min + 2 and no upper limit. Example: rings [2,3] give at least 4 carbons.
     */
    private static void applyNumberOfRingsConstraint(final AtomicStatComponentStorage statistics,
                                                     final HomologyProperties hp,
                                                     final MolAtom hgAtom) {
        IntRange ringRange = hp.getNumberOfRings();
        if (ringRange == null) {
            if (hp.getFuseness() != HomologyProperties.RingTypeType.FUSED) {
                return;
            }
            ringRange = new IntRange(2, Integer.MAX_VALUE);
        }
        HomologyGroup hg = HomologyGroup.get(hgAtom.getAliasstr());
        if (hg.isCarbonic()) {
            IntRange constraint = new IntRange(ringRange.min() + 2, Integer.MAX_VALUE);
            intersectAtomTypesRange(statistics, 6, constraint);
        }
    }

    /**
     * Deuterium and tritium count as hydrogen (atomic number 1), so hydrogen's minimum becomes the
     * sum of the two minimums, with an absent range adding 0. The maximum is left open. Example:
     * deuteriums [2,4] and tritiums [1,1] give at least 3 hydrogens.
     */
    private static void applyDeuteriumTritiumConstraint(final AtomicStatComponentStorage statistics,
                                                        final HomologyProperties hp) {
        IntRange deuteriumRange = hp.getNumberOfDeuteriums();
        IntRange tritiumRange = hp.getNumberOfTritiums();
        if (deuteriumRange == null && tritiumRange == null) {
            return;
        }
        int min = 0;
        min = (deuteriumRange != null) ? min + deuteriumRange.min() : min;
        min = (tritiumRange != null) ? min + tritiumRange.min() : min;
        IntRange constraint = new IntRange(min, Integer.MAX_VALUE);
        intersectAtomTypesRange(statistics, 1, constraint);
    }

    /**
     * The undefined-hetero-atom range limits each accepted hetero element that has no constraint
     * of its own, skipping hydrogen and carbon. Only its maximum is applied; the minimum stays 0
     * because the count is spread over several elements. Example: a range of [1,3] caps each such
     * element at [0,3].
     */
    private static void applyOtherHeteroAtomsConstraints(final AtomicStatComponentStorage statistics, final HomologyProperties hp) {
        IntRange propConstraint = hp.getNumberOfUndefinedHeteroAtoms();
        if (propConstraint == null) {
            return;
        }
        IntRange appliedConstraint = new IntRange(0, propConstraint.max());
        Set<Integer> constrainedTypes = hp.getAtomTypesWithSpecificConstraint();
        for (int i = 0; i <= 118; ++i) {
            if (i == 1 || i == 6) {
                continue;
            }
            if (!HomologyMatcher.isAcceptedHeteroAtomType(i)) {
                continue;
            }
            // Types with a specific constraint were already narrowed by applyAtomTypeConstraints
            // and are not limited again.
            if (!constrainedTypes.contains(i)) {
                intersectAtomTypesRange(statistics, i, appliedConstraint);
            }
        }
    }

    /**
     * If carbon also has a specific constraint, both that constraint and the carbon-count range
     * are intersected into carbon's range.
     */
    private static void applyAtomTypeConstraints(final AtomicStatComponentStorage statistics, final HomologyProperties hp) {
        Set<Integer> constrainedTypes = hp.getAtomTypesWithSpecificConstraint();
        for (Integer atomType : constrainedTypes) {
            intersectAtomTypesRange(statistics, atomType, hp.getAtomTypeConstraint(atomType));
        }
        IntRange carbonRange = hp.getNumberOfCarbonAtoms();
        if (carbonRange != null) {
            intersectAtomTypesRange(statistics, 6, carbonRange);
        }
    }

    // sets the intersection of the stored range and the given constraint for the atom type
    private static void intersectAtomTypesRange(final AtomicStatComponentStorage statistics,
                                                final int atomicNumber,
                                                final IntRange atomTypeConstraint) {
        // Takes the tighter bound from each side. Example: a stored range of [1, MAX_VALUE] and a
        // constraint of [3,5] give [3,5]. Disjoint ranges leave newMin above newMax, and that pair
        // is passed on as it is.
        int newMin = Math.max(statistics.getMin(atomicNumber), atomTypeConstraint.min());
        int newMax = Math.min(statistics.getMax(atomicNumber), atomTypeConstraint.max());
        statistics.setRange(atomicNumber, newMin, newMax);
    }

    /**
     * Acyclic and cyclic groups are split into carbonic and hetero baselines. A group that
     * HomologyGroup.get returns as null, or that matches no branch, throws
     * IllegalArgumentException.
     */
    private static AtomicStatComponentStorage calculateStatisticsWithoutRestriction(final MolAtom hgAtom,
                                                                                    final int atomTypeCount) {
        final String pseudo = hgAtom.getAliasstr();
        final HomologyGroup homology = HomologyGroup.get(pseudo);
        if (homology == null) {
            throw new IllegalArgumentException(
                    "Unhandled homology atom's statistics retrieved for atom with pseudo: " + hgAtom.getAliasstr());

        }
        if (homology.isAcyclic() || homology.isCyclic()) {
            if (homology.isCarbonic()) {
                return calculateCarbonicStatistics(pseudo, atomTypeCount);
            } else {
                return calculateHeteroStatistics(pseudo, atomTypeCount);
            }
        } else if (homology.isMetallic()) {
            return calculateMetallicStatistics(pseudo, atomTypeCount);
        } else if (homology == HomologyGroup.ANY_ATOM) {
            return calculateAnyAtomStatistics(atomTypeCount);
        } else if (homology == HomologyGroup.UNKNOWN) {
            return calculateUnknownStatistics(atomTypeCount);
        } else {
            throw new IllegalArgumentException(
                    "Unhandled homology atom's statistics retrieved for atom with pseudo: " + hgAtom.getAliasstr());
        }
    }

    /**
     * Every element that AnyAtomMatcher accepts gets [0,1], because a single any-atom supplies at
     * most one atom of one element.
     */
    private static AtomicStatComponentStorage calculateAnyAtomStatistics(final int atomTypeCount) {
        AtomicStatComponentStorage statistics = new AtomicStatComponentStorage();
        for (int i = 1; i <= atomTypeCount; ++i) {
            if (AnyAtomMatcher.isAcceptedAtomType(i)) {
                statistics.setRange(i, 0, 1);
            }
        }
        return statistics;
    }

    /**
     * Accepts the same elements as the any-atom case but sets no upper bound, so an unknown group
     * never caps any count.
     */
    private static AtomicStatComponentStorage calculateUnknownStatistics(final int atomTypeCount) {
        AtomicStatComponentStorage statistics = new AtomicStatComponentStorage();
        for (int i = 1; i <= atomTypeCount; ++i) {
            if (AnyAtomMatcher.isAcceptedAtomType(i)) {
                statistics.setUnboundedRange(i, 0);
            }
        }
        return statistics;
    }


    /**
     * Each metal subgroup allows 0 or 1 of every element its own matcher accepts. A pseudo that
     * matches none of the six subgroups returns an empty storage.
     */
    private static AtomicStatComponentStorage calculateMetallicStatistics(final String pseudoStr, final int atomTypeCount) {
        AtomicStatComponentStorage statistics = new AtomicStatComponentStorage();
        if (HomologyGroup.ACTINIDE.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (ActinideMatcher.isAcceptedAtomType(i)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        } else if (HomologyGroup.ALKALI_METAL.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (AlkaliMetalMatcher.isAcceptedAtomType(i)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        } else if (HomologyGroup.LANTHANIDE.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (LanthanideMatcher.isAcceptedAtomType(i)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        } else if (HomologyGroup.METAL.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (MetalMatcher.isAcceptedAtomType(i, null)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        } else if (HomologyGroup.OTHER_METAL.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (OtherMetalMatcher.isAcceptedAtomType(i)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        } else if (HomologyGroup.TRANSITION_METAL.is(pseudoStr)) {
            for (int i = 1; i <= atomTypeCount; ++i) {
                if (TransitionMetalMatcher.isAcceptedAtomType(i)) {
                    statistics.setRange(i, 0, 1);
                }
            }
        }
        return statistics;
    }

    /**
     * Every accepted hetero element is open-ended from 0. Carbon is open-ended from 1, except in a
     * ring segment, where carbon may be absent. Carbon is handled first, so the hetero check never
     * decides carbon's range.
     */
    private static AtomicStatComponentStorage calculateHeteroStatistics(final String pseudo, final int atomTypeCount) {
        AtomicStatComponentStorage statistics = new AtomicStatComponentStorage();
        for (int i = 1; i <= atomTypeCount; ++i) {
            if (i == 6) {
                if (HomologyGroup.RING_SEGMENT.is(pseudo)) {
                    statistics.setUnboundedRange(6, 0);
                } else {
                    statistics.setUnboundedRange(6, 1);
                }
            } else if (HomologyMatcher.isAcceptedHeteroAtomType(i)) {
                statistics.setUnboundedRange(i, 0);
            }
        }
        return statistics;
    }

    /**
     * Sets lower bounds with no upper limit for hydrogen and carbon only; no other element is set
     * here.
     */
    private static AtomicStatComponentStorage calculateCarbonicStatistics(final String pseudo, final int atomTypeCount) {
        AtomicStatComponentStorage statistics = new AtomicStatComponentStorage();
        // With fewer than 6 types counted, carbon lies outside the range, so only a minimum of 1
        // hydrogen is recorded.
        if (atomTypeCount < 6) {
            statistics.setUnboundedRange(1, 1);
            return statistics;
        }
        if (HomologyGroup.ALKYL.is(pseudo)) {
            statistics.setUnboundedRange(1, 3);
            statistics.setUnboundedRange(6, 1);
        } else if (HomologyGroup.ALKENYL.is(pseudo)) {
            statistics.setUnboundedRange(1, 3);
            statistics.setUnboundedRange(6, 2);
        } else if (HomologyGroup.ALKYNYL.is(pseudo)) {
            statistics.setUnboundedRange(1, 1);
            statistics.setUnboundedRange(6, 2);
        }
        else if (HomologyUtil.isFullCyclicHomology(pseudo)) {
            statistics.setUnboundedRange(1, 2);
            statistics.setUnboundedRange(6, 3);
        } else {
            statistics.setUnboundedRange(1, 1);
            statistics.setUnboundedRange(6, 1);
        }
        return statistics;
    }

}
