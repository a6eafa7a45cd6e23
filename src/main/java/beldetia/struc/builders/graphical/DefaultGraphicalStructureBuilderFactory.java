/*
 * Factory that gives each structure kind a builder of its own. Molecule, Markush and reaction
 * builders each get a new MDocument around a fresh root structure. Document, abbreviation and
 * amino acid builders share the document passed to the constructor.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.structure.RootStructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.builders.DefaultAbbreviationBuilder;
import beldetia.struc.builders.DefaultAminoAcidBuilder;
import beldetia.struc.builders.DefaultMarkushStructureBuilder;
import beldetia.struc.builders.DefaultMoleculeBuilder;
import beldetia.struc.builders.DefaultStructureBuilderFactory;

public class DefaultGraphicalStructureBuilderFactory extends DefaultStructureBuilderFactory implements GraphicalStructureBuilderFactory<Integer, Integer> {
    /**
     * May be null. createDocumentBuilder() then uses the no-argument builder, while the
     * abbreviation and amino acid builders receive null.
     */
    private MDocument document = null;

    public DefaultGraphicalStructureBuilderFactory(MDocument document) {
        this.document = document;
    }

    @Override
    public DefaultMoleculeBuilder createMoleculeBuilder() {
        return new DefaultMoleculeBuilder(new MDocument(new Molecule()));
    }
    
    @Override
    public DefaultMarkushStructureBuilder createMarkushStructureBuilder() {
        return new DefaultMarkushStructureBuilder(new MDocument(new RgMolecule()));
    }
    
    @Override
    public DefaultMarkushStructureBuilder createMarkushStructureBuilder(RootStructureForBuilder root) {
        // The cast requires root to be a MoleculeGraph at run time. A root with no document gets a
        // new document around a fresh RgMolecule; otherwise the root's own document is kept.
        MDocument doc = ((MoleculeGraph) root).getDocument();
        if (doc == null) {
            return new DefaultMarkushStructureBuilder(new MDocument(new RgMolecule()), root);
        } else { // the molecule has a document
            return new DefaultMarkushStructureBuilder(root);
        }        
    }
    
    @Override
    public DefaultGraphicalReactionBuilder createReactionBuilder() {
        return new DefaultGraphicalReactionBuilder(new MDocument(new RxnMolecule()));
    }

    @Override
    public DefaultDocumentBuilder createDocumentBuilder() {
        // With no stored document, the document builder is created without one; otherwise it works
        // on the stored document.
        if (document == null) {
            return new DefaultDocumentBuilder();
        } else {
            return new DefaultDocumentBuilder(document);
        }
    }
    
    @Override
    public DefaultAbbreviationBuilder createAbbreviationBuilder() {
        // Receives the stored document as is, even when it is null.
        return new DefaultAbbreviationBuilder(document);
    }
    
    @Override
    public DefaultAminoAcidBuilder createAminoAcidBuilder() {
        return new DefaultAminoAcidBuilder(document);
    }
}
