/*
 * Builds sketch tools from molecule templates stored as class-path resources. A resource is read
 * once through MRecordImporter, prepared by configure, and kept in a static cache keyed by
 * resource name. Later loads of the same name return the same Molecule object. createSketchMode
 * loads the template and passes it to SketchModeFactory. It also sets templateLoaded, which
 * isModeSelected requires.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TemplateAction extends AbstractSketchModeAction {

    /**
     * Shared by all instances. It is touched only inside the synchronized load, which guards it.
     */
    private static Map<String, Molecule> moleculeCache = new HashMap<String, Molecule>();
    private String resource;
    private boolean templateLoaded;
    
    public TemplateAction(String resource) {
        this.resource = resource;
        this.templateLoaded = false;
    }
    
    public TemplateAction(SketchPanel panel, String resource) {
        super(panel);
        this.resource = resource;
    }
    
    /**
     * The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
     * class's package. Because the cache returns the cached instance, every action using one
     * resource shares the same Molecule object.
     */
    private static synchronized Molecule load(String resource) throws IOException, MRecordParseException {
        if (moleculeCache.containsKey(resource)) {
            return moleculeCache.get(resource);
        } else {
            Molecule result = load(TemplateAction.class.getResourceAsStream(resource));
            moleculeCache.put(resource, result);
            return result;
        }
    }
    
    private static Molecule load(InputStream stream) throws IOException, MRecordParseException {
        MolInputStream mis = new MolInputStream(new BufferedInputStream(stream));
        MRecordImporter mi = new MRecordImporter(mis, null);
        MDocument doc = mi.readDoc();
        // Takes the document's main molecule graph, or null when no document was read.
        Molecule result = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        mi.close();
        mis.close();
        configure(result);
        return result;
    }
    
    @Override
    protected boolean isModeSelected() {
        return templateLoaded && super.isModeSelected();
    }
    
    /**
     * Special case: for a two-atom template in which both atoms have atomic number 0 or both are
     * carbon (6), the implicit hydrogen count of each is forced to 0. A C–O pair is left
     * unchanged.
     */
    private static void configure(Molecule m) { 
        if (m.getAtomCount() == 2) {
            MolAtom a1 = m.getAtom(0);
            MolAtom a2 = m.getAtom(1);
            int z1 = a1.getAtno();
            int z2 = a2.getAtno();
            if (z1 == z2 && (z1 == 0 || z1 == 6)) {
                a1.setImplicitHcount(0);
                a2.setImplicitHcount(0);
            }
        }
        // Clears the flag mask 65536 on every atom of the graph union, not just the main graph.
        MoleculeGraph umol = m.getGraphUnion();
        for (int j = 0; j < umol.getAtomCount(); j++) {
            MolAtom a = umol.getAtom(j);
            a.setFlags(0, 65536);
        }
        // Translates by the negated centre so the centre lands on the origin. For example, a
        // centre of (2, 3, 0) gives a shift of (-2, -3, 0).
        DPoint3 cp = m.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(-cp.x, -cp.y, -cp.z);
        m.transform(t);
        m.setLocation(new DPoint3(0.0, 0.0, 0.0));
    }

    /**
     * If the resource cannot be read or parsed, the stack trace is printed and null is returned in
     * place of a tool.
     */
    @Override
    protected EditorTool createSketchMode() {
        try {
            templateLoaded = true;
            return SketchModeFactory.create(load(resource), getEditor(), getPanel());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MRecordParseException e) {
            e.printStackTrace();
        }
        return null;
    }

}
