/*
 * Builds an atomic statistics descriptor for a molecule. It wraps the molecule as a transformable
 * Markush, gives that Markush to the calculator, and lets an additive assembler run the calculator
 * and combine the results with a StatAggregator.
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.markush.AdditivePropertyAssembler;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.markush.MarkushImpl;
import beldetia.sss.screen.markush.TransformableMarkush;
import beldetia.sss.screen.statcheck.StatAggregator;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class AtomicStatGenerator {

  private static final Log LOG = LogFactory.getLog(AtomicStatGenerator.class);


  private final AdditivePropertyAssembler<AtomicStatStorage> propAssembler;
  private final AtomicStatCalculator propCalculator;


  public AtomicStatGenerator() {
    // The public constructor excludes hydrogens, so hydrogen ranges come out as 0 to 0.
    this(false);
  }


  AtomicStatGenerator(boolean includeH) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("AtomicStatGenerator object is constructed");
      LOG.debug("Include hydrogens: " + includeH);
    }

    propCalculator = new AtomicStatCalculator(includeH);
    propAssembler = new AdditivePropertyAssembler<>(propCalculator, new StatAggregator<>());
  }



  public AtomicStatStorage generateDescriptor(Molecule mol) throws UnsupportedMarkushException {

    if (LOG.isTraceEnabled()) {
      LOG.trace("Generate descriptor");
    }

    TransformableMarkush tm = MarkushImpl.create(mol);
    // This must come before the assembler call, because the calculator classifies ring atoms using
    // the Markush set here. The calculator is shared by every call on this generator.
    propCalculator.setMarkush(tm);
    return propAssembler.calculate(tm.getRgMolecule());
  }
}
