package beldetia.calculations.training;

/**
 * Interface for an object that processes the waiting data before the 
 * descriptor calculation and prediction.
 * <p>
 * An example how to use
 * <code>
 * <br><br><b>class PSAPreprocessor implements Preprocessor <MolecularModel> {</b><br>
 * <b>        public MolecularModel <b>preprocess(</b> MolecularModel model <b>) {</b><br>
 * <i>                // You can prepare an input structure here for rule 
 * based descriptor.</i><br>
 * <b>                MoleculeUtils.addExplicitHsForNO(model.getMolecule());</b><br>
 *  <b>               return model;</b><br>
 * <b>        }</b><br>
 * <b>}</b><br>
 * </code>
 * <p>
 *
 * @param <TT> the type of the processede items.
 */
public interface Preprocessor<TT> {
    /**
     * Processe the data before accessing it.
     *
     * @param data the data needs to be processed.
     * @return the processed data.
     */
    public TT preprocess(TT data);
}
