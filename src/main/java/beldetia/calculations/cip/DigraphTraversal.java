/*
 * Compares two digraph nodes by walking both subtrees breadth first in step and applying one CIP
 * rule comparator to the paired nodes level by level. The first nonzero rule result decides; ties
 * then fall back to child counts and hydrogen counts. Each dequeued node is advanced by the
 * constructor and its children are passed to CIPSorting.sortChildren with the rule comparator
 * before the next level is compared. A step counter kept across calls caps the total work, and a
 * comparison that runs out of steps returns 0.
 */
package beldetia.calculations.cip;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Implementation of a breadth first search on the molecule digraphs
 */
final class DigraphTraversal implements Comparator<CIPObject> {
    private final DigraphConstructor constructor;
    /**
     * Never reset, so the limit bounds the total steps over every compare call on this instance,
     * including steps spent in nested sorts.
     */
    private int calculationCount = 0;
    private final int calculationLimit;
    private CIPRules.CIPRulesCollection rulesCollection;
    private Comparator<CIPObject> ruleComparator;
    private CIPRules.Rule rule;

    public DigraphTraversal(DigraphConstructor constructor, int calculationLimit, CIPRules.CIPRulesCollection rulesCollection, CIPRules.Rule rule) {
        this.constructor = constructor;
        this.calculationLimit = calculationLimit;
        this.rule = rule;
        this.ruleComparator = CIPRules.createRuleComparator(rule, this.constructor, rulesCollection);
        this.rulesCollection = rulesCollection;
    }

    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        int hydrogenCount1 = 0;
        int hydrogenCount2 = 0;
        // Level zero holds only the two roots, so the first pass compares node1 with node2
        // directly under the rule.
        CIPObject[] children1 = {node1};
        CIPObject[] children2 = {node2};
        Queue<CIPObject> queue1 = new LinkedList<>();
        Queue<CIPObject> queue2 = new LinkedList<>();

        CIPObject child1 = null;
        CIPObject child2 = null;
        boolean finished = false;
        int result = 0;

        int childCount;

        // Breadth first search going through the child nodes of both digraphs
        while (!finished && ++calculationCount <= calculationLimit) {
            childCount = Math.min(children1.length, children2.length);

            for (int i = 0; i < childCount; i++) {
                int res = this.ruleComparator.compare(children1[i], children2[i]);

                if (res != 0) {
                    return res;
                }
            }

            // Negative means node1 ranks first: more children, or on the next check more
            // hydrogens, puts node1 ahead, e.g. 3 children against 2 gives signum(2 - 3) = -1.
            int difference = children2.length - children1.length;
            if (difference != 0) {
                return (int) Math.signum(difference);
            }

            difference = hydrogenCount2 - hydrogenCount1;
            if (difference != 0) {
                return (int) Math.signum(difference);
            }

            // if there is more than one child node sort them using this traversal
            if (childCount > 1) {
                CIPSorting.sortChildren(child1, this);
                CIPSorting.sortChildren(child2, this);
            }

            for (int i = 0; i < childCount; i++) {
                queue1.offer(children1[i]);
                queue2.offer(children2[i]);
            }

            child1 = queue1.poll();
            child2 = queue2.poll();

            if (child1 != null && child2 != null) {
                // The constructor is advanced on each dequeued node before its hydrogen count and
                // children are read.
                this.constructor.next(child1);
                this.constructor.next(child2);
                hydrogenCount1 = child1.getHydrogenCount();
                hydrogenCount2 = child2.getHydrogenCount();
                children1 = child1.getChildren();
                children2 = child2.getChildren();
                // Hands the running count to the rules collection for the sort and reads it back,
                // so comparisons made inside sorting count against the same limit.
                rulesCollection.setCalculationCount(calculationCount);
                CIPSorting.sortChildren(child1, ruleComparator);
                calculationCount = rulesCollection.getCalculationCount();
                CIPSorting.sortChildren(child2, ruleComparator);
                calculationCount = rulesCollection.getCalculationCount();
            } else {
                if (child1 == null && child2 != null) {
                    result = -1;
                } else if (child1 != null) {
                    result = 1;
                }

                finished = true;
            }
        }

        return result;
    }

    public int getCalculationCount() {
        return calculationCount;
    }

    public CIPRules.Rule getRule() {
        return rule;
    }

}
