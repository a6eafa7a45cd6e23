/*
 * Passes every StructureMatcher call unchanged to the matcher that delegate() returns, so a
 * decorator subclass wraps another matcher and overrides only the calls it alters. delegate() is
 * called again on each forwarded call, so calls go to whatever matcher the subclass returns at
 * that moment. All query, target, pre-mapping and hit-enumeration state lives in that matcher, not
 * here.
 */
package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.transformation.Transformer;

/**
 * A {@link StructureMatcher} that passes every call on to another one; decorators override the
 * calls they change.
 */
public abstract class ForwardingStructureMatcher implements StructureMatcher {

    /** @return the matcher the calls go to */
    public abstract StructureMatcher delegate();

    @Override
    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        delegate().setQuery(query, excludedQueryAtoms);
    }

    @Override
    public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {
        delegate().setTarget(target, excludedTargetAtoms);
    }

    @Override
    public void setTransformer(Transformer transformer) {
        delegate().setTransformer(transformer);
    }

    @Override
    public boolean isMatching() throws SearchException {
        return delegate().isMatching();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        return delegate().findFirstHit();
    }

    /**
     * The hit enumeration is the delegate's own, so a decorator that overrides only findFirstHit
     * still gets the delegate's later hits from here.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        return delegate().findNextHit();
    }

    @Override
    public void stop() {
        delegate().stop();
    }

    @Override
    public void clearMatch() {
        delegate().clearMatch();
    }

    @Override
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        delegate().addMatch(queryAtomIndex, targetAtomIndex);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        delegate().setLicenseEnvironment(env);
    }

    @Override
    public void setOrigTargetMayBeMarkush(boolean origTargetMayBeMarkush) {
        delegate().setOrigTargetMayBeMarkush(origTargetMayBeMarkush);
    }
}
