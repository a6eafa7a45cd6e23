/*
 * Screens a target against a query by comparing their stat storages, returning false at the first
 * failed condition. accept first checks query against target in the BROAD translation direction;
 * for a full-structure search it repeats with the roles swapped in the NARROW direction. Each pass
 * runs acyclic, cyclic and total condition groups, each switchable in the constructor, and within
 * a group the homology translation option for that direction picks the non-HG parts or the parts
 * including HG classes.
 */
package beldetia.sss.screen.statcheck;

import beldetia.sss.screen.MarkushScreenSearchType;
import beldetia.sss.search.options.HomologyTranslationOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatComparator<T extends StatStorage<T, C>, C extends StatComponentStorage<C>> {

    private static final Log LOG = LogFactory.getLog(StatComparator.class);

    /**
     * Only written to the debug log; no check reads it.
     */
    private static final boolean EQUAL_TRANSLATION_FULL_HG_CHECKING = false; 



    private final boolean acycCheckEnabled;
    private final boolean cycCheckEnabled;
    private final boolean totalCheckEnabled;
    /**
     * In the total checks, chooses between the stored total components and the sum of the acyclic
     * and cyclic parts.
     */
    private final boolean useTotalComponents;


    /**
     * Enables all three check groups and uses the stored totals.
     */
    public StatComparator() {
        this.acycCheckEnabled = true;
        this.cycCheckEnabled = true;
        this.totalCheckEnabled = true;
        this.useTotalComponents = true;
    }

    public StatComparator(final boolean acycCheck, final boolean cycCheck, final boolean totalCheck, final boolean useTotal) {
        this.acycCheckEnabled = acycCheck;
        this.cycCheckEnabled = cycCheck;
        this.totalCheckEnabled = totalCheck;
        this.useTotalComponents = useTotal;
    }

    public boolean accept(final T queryDescr, final T targetDescr, final StatOptions screenOptions) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Compare query and target descriptors");
            LOG.debug("Equal translation full HG checking: " + EQUAL_TRANSLATION_FULL_HG_CHECKING);
            LOG.debug("Acyclic comparions enabled:         " + acycCheckEnabled);
            LOG.debug("Cyclic comparions enabled:          " + cycCheckEnabled);
            LOG.debug("Total comparions enabled:           " + totalCheckEnabled);
            LOG.debug("Use total components:               " + useTotalComponents);
            LOG.debug(screenOptions);
        }

        if (!acceptSSS(queryDescr, targetDescr, StatOptions.HomologyTranslationDirection.BROAD, screenOptions)) {
            return false;
        }

        // Swapping the arguments makes the target act as the query, so the containment test is
        // applied in both directions with the narrow translation setting.
        if(isFSS(screenOptions)) {
            if (!acceptSSS(targetDescr, queryDescr, StatOptions.HomologyTranslationDirection.NARROW, screenOptions)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Groups run in the order acyclic, cyclic, total and stop at the first failure; a disabled
     * group counts as passed.
     */
    private boolean acceptSSS(final T qd, final T td, final StatOptions.HomologyTranslationDirection trDir, final StatOptions opts) {
        if (acycCheckEnabled && !checkAcyclicConditions(qd, td, trDir, opts)) {
            return false;
        }
        if (cycCheckEnabled && !checkCyclicConditions(qd, td, trDir, opts)) {
            return false;
        }
        if (totalCheckEnabled && !checkTotalConditions(qd, td, trDir, opts)) {
            return false;
        }
        return true;
    }

    private static boolean isFSS(final StatOptions opts) {
        return opts.getSearchType() == MarkushScreenSearchType.FULL_STRUCTURE;
    }

    private static boolean isFullFrag(final StatOptions opts) {
        return opts.getSearchType() == MarkushScreenSearchType.FULL_FRAGMENT;
    }

    private static boolean isEnabledTranslation(final StatOptions opts, final StatOptions.HomologyTranslationDirection trDir) {
        return opts.getHomologyTranslation(trDir) != HomologyTranslationOption.NONE;
    }

    private boolean checkAcyclicConditions(final T qd, final T td, final StatOptions.HomologyTranslationDirection trDir, final StatOptions opts) {

        // Without translation, A5 runs only for full-structure and full-fragment searches; other
        // search types get no acyclic check in that case.
        if(!isEnabledTranslation(opts, trDir) && (isFSS(opts) || isFullFrag(opts))) {
            // (A5) if no translation, do a straight comparison with all valences
            boolean check = qd.getAcycNonHG().acceptSSS(td.getAcycNonHG());
            if(LOG.isDebugEnabled()) {
                LOG.debug("(A5) comparison for acyclic parts: " + check);
            }
            if(!check) {
                return false;
            }
        }

        // With translation on, A3 compares the acyclic parts directly for full-structure and
        // full-fragment searches; for other search types A2 runs only when the options report
        // complete HG, adding the target's cyclic context to its acyclic part, and otherwise
        // nothing is checked.
        if(isEnabledTranslation(opts, trDir)) {
            if (isFSS(opts) || isFullFrag(opts)) {
                // (A3) if translation on, check the Q in KQ and Q's in total (in broad query -> narrow target)
                boolean check = qd.getAcyc().acceptSSS(td.getAcyc());
                if(LOG.isDebugEnabled()) {
                    LOG.debug("(A3) comparison for acyclic parts: " + check);
                }
                if(!check) {
                    return false;
                }

            } else if (opts.isCompleteHG()){

                // (A2) if translation on, check the S in KS (in the broad query)
                boolean check = qd.getAcyc().acceptSSS(td.getAcyc().getSumWith(td.getCycContext()));
                if(LOG.isDebugEnabled()) {
                    LOG.debug("(A2) comparison for acyclic parts: " + check);
                }
                if(!check) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkCyclicConditions(final T qd, final T td, final StatOptions.HomologyTranslationDirection trDir, final StatOptions opts) {

        // Exactly one of C2 and C1 runs, chosen by whether translation is enabled for this
        // direction.
        if (!isEnabledTranslation(opts, trDir)) {
            // (C2) if translation is off check the nonHG valences!
            boolean check = qd.getCycNonHG().acceptSSS(td.getCycNonHG());
            if(LOG.isDebugEnabled()) {
                LOG.debug("(C2) comparison for cyclic parts: " + check);
            }
            if(!check) {
                return false;
            }
        }

        if (isEnabledTranslation(opts, trDir)) {
            // (C1) if translation is on, check valences including HG classes
            boolean check = qd.getCyc().acceptSSS(td.getCyc());
            if(LOG.isDebugEnabled()) {
                LOG.debug("(C1) comparison for cyclic parts: " + check);
            }
            if(!check) {
                return false;
            }
        }
        return true;
    }

    private boolean checkTotalConditions(final T qd, final T td, final StatOptions.HomologyTranslationDirection trDir, final StatOptions opts) {

        if (!isEnabledTranslation(opts, trDir)) {
            // (T2) if translation is off check the T-TNonHG comparison
            boolean check;
            // With useTotalComponents false, each side's total is rebuilt by getSumWith from its
            // acyclic and cyclic non-HG parts.
            if(useTotalComponents) {
                check = qd.getTotalNonHG().acceptSSS(td.getTotalNonHG());
            } else {
                check = qd.getAcycNonHG().getSumWith(qd.getCycNonHG()).acceptSSS(td.getAcycNonHG().getSumWith(td.getCycNonHG()));
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("(T2) total comparison: " + check);
            }
            if(!check) {
                return false;
            }
        }

        if (isEnabledTranslation(opts, trDir)) {
            // (T1) if translation on, check KTotal/STotal comparison
            boolean check;
            // Same choice as in T2, but over the parts that include HG classes.
            if(useTotalComponents) {
                check = qd.getTotal().acceptSSS(td.getTotal());
            } else {
                check = qd.getAcyc().getSumWith(qd.getCyc()).acceptSSS(td.getAcyc().getSumWith(td.getCyc()));
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("(T1) total comparison: " + check);
            }
            if(!check) {
                return false;
            }
        }
        return true;
    }

}
