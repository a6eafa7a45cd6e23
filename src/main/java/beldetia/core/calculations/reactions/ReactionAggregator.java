/*
 * Turns a list of reactions into one flat, ordered element list for the renderer. Each step
 * contributes its reactants joined by plus signs, then its agents, its arrow, and its products
 * joined by plus signs. Every step after the first starts with a plus sign, so its new reactants
 * continue the line after the previous step's products. Reactants that match those products are
 * left out, and each match uses up one counted product. Helpers append to a shared static list
 * that processRxnMolecule replaces for each step.
 */
package beldetia.core.calculations.reactions;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MReactionSign;

import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReactionAggregator {

    /**
     * Holds the step being built. Each processRxnMolecule call replaces it, and aggregateReactions
     * copies the contents out before the next step.
     */
    private static List<ReactionElement> reactionElementList;

    /**
     * Builds an ordered list of reaction elements from a list of {@link RxnMolecule}s.
     * In every new step, the products of the previous step are used as the source of reactants,
     * so reactants matching the products of the previous step are not duplicated.
     *
     * @param rxnMolecules an unmodifiable list of reactions
     */
    public static List<ReactionElement> aggregateReactions(List<RxnMolecule> rxnMolecules) {
        // Empty input gives an immutable empty list.
        if (rxnMolecules.isEmpty()) {
            return Collections.emptyList();
        }
        RxnMolecule rxnMolecule = rxnMolecules.get(0);
        List<ReactionElement> reactions = new ArrayList<>(processRxnMolecule(rxnMolecule, null));
        RxnMolecule previousRxnMolecule = rxnMolecule;

        for (int i = 1; i < rxnMolecules.size(); i++) {
            rxnMolecule = rxnMolecules.get(i);
            // Each later step is compared only against the step immediately before it.
            reactions.addAll(processRxnMolecule(rxnMolecule, previousRxnMolecule));
            previousRxnMolecule = rxnMolecule;
        }
        return reactions;
    }

    private static List<ReactionElement> processRxnMolecule(RxnMolecule rxnMolecule, RxnMolecule previousRxnMolecule) {
        reactionElementList = new ArrayList<>();
        if (rxnMolecule == null) {
            return reactionElementList;
        }
        // The renderer draws elements in this order: reactants, agents, arrow, products.
        addReactants(rxnMolecule, previousRxnMolecule);
        addAgents(rxnMolecule);
        addArrow(rxnMolecule);
        addProducts(rxnMolecule);
        return reactionElementList;
    }

    private static void addArrow(RxnMolecule rxnMolecule) {
        reactionElementList.add(new ReactionElement(ReactionElementType.ARROW, rxnMolecule.getItsArrow()));
    }

    private static void addAgents(RxnMolecule rxnMolecule) {
        Arrays.stream(rxnMolecule.getAgents()).forEachOrdered(ReactionAggregator::addAgent);
    }

    private static void addAgent(Molecule agent) {
        reactionElementList.add(new ReactionElement(ReactionElementType.AGENT, agent));
    }

    private static void addProducts(RxnMolecule rxnMolecule) {
        for (Molecule product : rxnMolecule.getProducts()) {
            addProduct(rxnMolecule, product);
            addPlusSign();
        }
        // Drops the plus sign added after the last product.
        removeLastElement();
    }

    private static void addProduct(RxnMolecule rxnMolecule, Molecule product) {
        reactionElementList.add(new ReactionElement(ReactionElementType.REACTANT, product));
    }

    private static void addPlusSign() {
        reactionElementList.add(new ReactionElement(ReactionElementType.PLUS_SIGN, new MReactionSign()));
    }

    private static void addReactants(RxnMolecule rxnMolecule, RxnMolecule previousRxnMolecule) {
        if(previousRxnMolecule != null) {
            // The leading plus joins this step's new reactants to the previous products. For
            // example, previous products [P] and reactants [P, R] give '+', R, '+'; the trailing
            // plus is then removed, leaving '+ R'.
            addPlusSign();

            Map<Molecule, Integer> products = mapProducts(previousRxnMolecule);

            for (int i = 0; i < rxnMolecule.getReactantCount(); i++) {
                Molecule reactant = rxnMolecule.getReactant(i);
                addReactantIfNotDuplicate(reactant, products);
            }

            // Removes the trailing plus. When every reactant was a duplicate, this removes the
            // leading plus itself.
            if (isLastElementPlusSign()) {
                removeLastElement();
            }

        } else {
            for (int i = 0; i < rxnMolecule.getReactantCount(); i++) {
                reactionElementList.add(new ReactionElement(ReactionElementType.REACTANT, rxnMolecule.getReactant(i)));
                // In the first step a plus goes only between reactants, never after the last one.
                if (i < rxnMolecule.getReactantCount() -1) {
                    addPlusSign();
                }
            }
        }
    }

    private static void addReactantIfNotDuplicate(Molecule reactant, Map<Molecule, Integer> products) {
        if (!isReactantDuplicate(products, reactant)) {
            addReactant(reactant);
            addPlusSign();
        }
    }

    private static boolean isReactantDuplicate(Map<Molecule, Integer> products, Molecule reactant) {
        for (Map.Entry<Molecule, Integer> product : products.entrySet()) {

            // A match counts only while the product still has copies left; the first such entry
            // loses one copy.
            if (SubstructureSearch.areDuplicates(product.getKey(), reactant)
                    && product.getValue() > 0) {

                // Spending one copy lets a product that appears twice absorb two matching
                // reactants.
                products.put(product.getKey(), products.get(product.getKey()) - 1);

                return true;
            }
        }
        return false;
    }

    private static Map<Molecule, Integer> mapProducts(RxnMolecule rxnMolecule) {
        Map<Molecule, Integer> products = new HashMap<>();
        // Each distinct product maps to the number of times it occurs. A later duplicate raises
        // the count of the earlier equal product instead of adding a new key.
        products.put(rxnMolecule.getProduct(0), 1);
        for (int i = 1; i < rxnMolecule.getProductCount(); i++) {

            if (!manageDuplicateProduct(rxnMolecule, products, i)) {
                products.put(rxnMolecule.getProduct(i), 1);
            }

        }
        return products;
    }

    private static boolean manageDuplicateProduct(RxnMolecule rxnMolecule, Map<Molecule, Integer> products, int i) {
        for (int j = 1; j < i; j++) {

            if (SubstructureSearch.areDuplicates(rxnMolecule.getProduct(i), rxnMolecule.getProduct(j))) {
                increaseProductCount(rxnMolecule, products, j);
                return true;
            }
        }
        return false;
    }

    private static Integer increaseProductCount(RxnMolecule rxnMolecule, Map<Molecule, Integer> products, int j) {
        return products.put(rxnMolecule.getProduct(j), products.get(rxnMolecule.getProduct(j)) + 1);
    }

    private static boolean isLastElementPlusSign() {
        return reactionElementList.get(reactionElementList.size() - 1).getType() == ReactionElementType.PLUS_SIGN;
    }

    private static void removeLastElement() {
        reactionElementList.remove(reactionElementList.size() - 1);
    }

    private static void addReactant(Molecule reactant) {
        reactionElementList.add(new ReactionElement(ReactionElementType.REACTANT, reactant));
    }

}
