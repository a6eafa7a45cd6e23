/*
 * Ranks the children of a digraph node by applying the CIP rule comparators in a fixed order under
 * a shared calculation budget. It reports the resulting atom order, whether ties remain and
 * whether RULE5 still had ties to sort. CIPRulesCollection holds the ordered traversals and the
 * running count they add to.
 */
package beldetia.calculations.cip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class CIPRules {

    /**
     * Set to true when ties still existed as the RULE5 comparator ran; nothing in this class sets
     * it back to false.
     */
    boolean pseudoAsymmetric;

    static class CIPOrderResult {
        boolean equality;
        /**
         * Child indexes in the order left by sorting.
         */
        int[] order;

        public CIPOrderResult(int[] order, boolean equality) {
            this.order = order;
            this.equality = equality;
        }
    }

    /**
     * Each call builds a new rules collection with a limit of 40000. Rules are applied one after
     * another, and once the running count exceeds the limit the loop stops, leaving the remaining
     * rules unapplied.
     */
    CIPOrderResult calculateOrders(CIPObject graph, DigraphConstructor constructor) {

        CIPRulesCollection rulesCollection = CIPRulesCollection.createCIPPriorityComparator(constructor, 40000);

        for (DigraphTraversal cmp : rulesCollection.getComparators()) {
            if(rulesCollection.calculationCount > rulesCollection.calculationLimit) {
                break;
            }
            // The single-comparator sort returns false when it had a tie group to sort.
            if(!CIPSorting.sortChildren(graph, cmp)
               && (cmp.getRule() == CIPRules.Rule.RULE5)) {
                pseudoAsymmetric = true;
            }
            // The count is added after the rule runs, so the limit check sees it only before the
            // next rule.
            rulesCollection.calculationCount += cmp.getCalculationCount();
        }

        List<CIPObject> nodes = Arrays.asList(graph.getChildren());

        boolean equality = false;

        // Any cluster entry above 1 means some children are still tied.
        for (int i = 0; i < graph.getCluster().length; i++) {
            if(graph.getCluster()[i] > 1) {
                equality = true;
                break;
            }
        }

        int[] orders = new int[nodes.size()];
        for (int i = 0; i < orders.length; i++) {
            orders[i] = nodes.get(i).getIndex();
        }

        return new CIPOrderResult(orders, equality);
    }

    boolean isPseudoAsymmetric() {
        return pseudoAsymmetric;
    }

    enum Rule {
        RULE1A,
        RULE1B,
        RULE3,
        RULE4A,
        RULE4B,
        RULE4C,
        RULE5
    }

    static class CIPRulesCollection {
        List<DigraphTraversal> rules = new ArrayList<DigraphTraversal>();

        /**
         * Shared by all traversals, which receive this collection when they are created.
         */
        private int calculationLimit = 0;
        private int calculationCount = 0;

        /**
         * The order of additions matters: rules are applied in this sequence, and the
         * multi-comparator sort reports on whether the last one still had ties to break.
         */
        static CIPRulesCollection createCIPPriorityComparator(DigraphConstructor constructor, int calculationLimit) {
            CIPRulesCollection rulesCollection = new CIPRulesCollection();
            rulesCollection.calculationLimit = calculationLimit;
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE1A));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE1B));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE3));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE4A));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE4B));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE4C));
            rulesCollection.rules.add(new DigraphTraversal(constructor, calculationLimit, rulesCollection, Rule.RULE5));
            return rulesCollection;
        }

        public int getCalculationCount() {
            return calculationCount;
        }

        public void setCalculationCount(int calculationCount) {
            this.calculationCount = calculationCount;
        }

        public List<DigraphTraversal> getComparators() {
            return rules;
        }
    }

    /**
     * Maps each rule to its comparator. RULE1A and RULE1B need no context, while the rest receive
     * the collection and constructor. A null rule throws NullPointerException at the switch.
     */
    static Comparator<CIPObject> createRuleComparator(Rule rule, DigraphConstructor constructor, CIPRulesCollection priorityComparator) {
        switch (rule) {
            case RULE1A: return new Rule1Comparator();
            case RULE1B: return new Rule1bComparator();
            case RULE3: return new Rule3Comparator(priorityComparator, constructor);
            case RULE4A: return new Rule4aComparator(priorityComparator, constructor);
            case RULE4B: return new Rule4bComparator(priorityComparator, constructor);
            case RULE4C: return new Rule4cComparator(priorityComparator, constructor);
            case RULE5: return new Rule5Comparator(priorityComparator, constructor);
    }return null;
    }
}
