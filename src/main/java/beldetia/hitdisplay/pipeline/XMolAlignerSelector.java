package beldetia.hitdisplay.pipeline;

/**
 * Enumerator element for HitFragment whose loadNextElement returns null on every call.
 */
public class XMolAlignerSelector extends AbstractPipelineEnumeratorElement<HitFragment> {

    @Override
    protected HitFragment loadNextElement() {
        return null;
    }

}
