/*
 * Drives MolEditor without a visible panel. An Owner activates tools on the editor's context, and
 * synthetic left-button events with pointer positions set on the editor make up click and drag
 * gestures. Each test then reads the molecule back as SMILES or counts its atoms, sgroups or
 * selected atoms. The gesture helpers need an Owner built by editor, because they send events to
 * the tool the Owner last installed.
 */
package beldetia.marvin.sketch;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.SketchCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.command.DeHydrogenizeCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.HydrogenizeCommand;
import beldetia.marvin.sketch.command.RemoveAtomCommand;
import beldetia.marvin.sketch.command.sgroup.UngroupSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.data.AttachDataCommand;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ChainSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor model behind the licensed sketch panel: tools, commands, undo, selection, saving,
 * templates and the structure check, driven as SketchPanel drives them.
 */
class MolEditorTest {

    /**
     * Left-button modifier mask given to every synthetic press, drag and release.
     */
    private static final int B1 = MouseEvent.BUTTON1_MASK;

    /** Hands tools to the editor as SketchPanel.setTool does. */
    private static class Owner implements ToolOwner {
        final MolEditor ed;
        /**
         * Last tool installed; pointer sends its move event to this tool, so it must be set before
         * any gesture.
         */
        EditorTool tool;

        Owner(MolEditor ed) {
            this.ed = ed;
        }

        /**
         * The overlay and persistent flags are not used by the three-argument form, so both
         * overloads behave the same.
         */
        public void setTool(EditorTool t) {
            setTool(t, true, false);
        }

        public void setTool(EditorTool t, boolean overlay, boolean persistent) {
            tool = t;
            // The tool is activated with this owner and the editor's context before the editor
            // receives it.
            t.activate(this, ed.getContext());
            ed.setTool(t);
            Molecule m = t.getMol();
            // The editor gets a clone of the tool's molecule together with the original; when the
            // tool holds no molecule, both are null.
            ed.setPiece0(m == null ? null : MoleculeRelatedUtilities.cloneMol(m), m);
        }

        public EditorTool getTool() {
            return tool;
        }

        public void addCanvasEventListener(CanvasEventListener l) {
        }

        public void removeCanvasEventListener(CanvasEventListener l) {
        }
    }

    /** An editor set up as SketchPanel sets it up (stick and merge distance, setMol). */
    private static Owner editor(Molecule in) {
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()));
        ed.edit(13, 0.3);
        ed.edit(12, 0.1);
        // Edits act on a clone, so the caller's molecule keeps its atoms and coordinates.
        Molecule m = in.clone();
        // A document is created around the clone before the valence check and setMol; the
        // reference itself is not kept.
        new MDocument(m);
        ValenceUtil.applyFullValenceCheck(m);
        ed.setMol(m);
        // The Owner holds no tool yet, so pointer would fail until click or drag calls setTool.
        return new Owner(ed);
    }

    private static Owner editor(String smiles) throws Exception {
        // SMILES input goes through ring, so atoms have coordinates the gestures can aim at.
        return editor(ring(smiles));
    }

    private static MouseEvent ev(int id) {
        // The event position is 0,0 because the tools read the location set with setPointerPos,
        // not the event's coordinates.
        return new MouseEvent(new JPanel(), id, 0, B1, 0, 0, 1, false, MouseEvent.BUTTON1);
    }

    private static void pointer(Owner o, double x, double y) {
        // The position is set on the editor before the move event, so the tool sees the new
        // location when it handles the move.
        o.ed.setPointerPos(new DPoint3(x, y, 0));
        o.tool.pointerMove(0, ev(MouseEvent.MOUSE_MOVED));
    }

    private static void click(Owner o, EditorTool t, double x, double y) {
        // Installs the tool before pointing, so the press and release at x,y reach an activated
        // tool.
        o.setTool(t);
        pointer(o, x, y);
        t.buttonDown(false, B1, ev(MouseEvent.MOUSE_PRESSED));
        t.buttonUp(B1, true, ev(MouseEvent.MOUSE_RELEASED));
    }

    private static void drag(Owner o, EditorTool t, double x0, double y0, double x1, double y1) {
        o.setTool(t);
        pointer(o, x0, y0);
        t.buttonDown(false, B1, ev(MouseEvent.MOUSE_PRESSED));
        // Ten equal steps end exactly on the target; for example, from (-20,-20) to (-15,-20) each
        // step moves 0.5 along x.
        for (int i = 1; i <= 10; i++) {
            o.ed.setPointerPos(new DPoint3(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            // The dragged flag is set on every step, before pointerDrag handles the new position.
            o.ed.setDragged(true);
            t.pointerDrag(B1, ev(MouseEvent.MOUSE_DRAGGED));
        }
        t.buttonUp(B1, true, ev(MouseEvent.MOUSE_RELEASED));
    }

    private static String smiles(MolEditor ed) throws Exception {
        // trim drops surrounding whitespace, such as a trailing newline, so the text compares with
        // a bare SMILES string.
        return MolExporter.exportToFormat(ed.getMol(), "smiles").trim();
    }

    private static Molecule ring(String smiles) throws Exception {
        Molecule r = MolImporter.importMol(smiles, "smiles");
        // Cleaned after import; the tests read atom coordinates from the result to aim their
        // gestures.
        Cleaner.clean(r, 2);
        return r;
    }

    /**
     * A three-atom molfile is read into the editor, a ring and then a chain are drawn beside it,
     * each undo drops one gesture, and two redos restore both with nothing left to redo.
     */
    @Test
    void opensAMolFileDrawsRingAndChainAndUndoesAndRedoes(@TempDir Path dir) throws Exception {
        File f = dir.resolve("in.mol").toFile();
        Files.writeString(f.toPath(), "ethanol\n\n\n  3  2  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
        MolImporter imp = new MolImporter(f);
        Owner o = editor(imp.read());
        imp.close();
        MolEditor ed = o.ed;
        // The ring lands at (20,20), away from the ethanol atoms, so it is exported as a separate
        // fragment.
        click(o, SketchModeFactory.create(ring("C1CCCCC1"), ed, o), 20, 20);
        assertEquals("CCO.C1CCCCC1", smiles(ed));
        // A drag five units long along x draws the five-carbon chain that the next SMILES shows.
        drag(o, new ChainSM(ed, o, false), -20, -20, -15, -20);
        assertEquals("CCO.C1CCCCC1.CCCCC", smiles(ed));
        assertTrue(ed.undo());
        assertEquals("CCO.C1CCCCC1", smiles(ed));
        assertTrue(ed.undo());
        assertEquals("CCO", smiles(ed));
        assertTrue(ed.redo());
        assertTrue(ed.redo());
        assertEquals("CCO.C1CCCCC1.CCCCC", smiles(ed));
        assertFalse(ed.isRedoEnabled());
    }

    /** A piece put on an atom or a bond joins the molecule there (MolJoin under putPiece). */
    @Test
    void toolsJoinAtPointedAtomsAndBonds() throws Exception {
        Owner o = editor("CCO");
        MolEditor ed = o.ed;
        MolAtom c0 = ed.getMol().getAtom(0);
        MolAtom c1 = ed.getMol().getAtom(1);
        // Clicking the midpoint of the C0-C1 bond fuses the ring onto that bond, so both ethanol
        // carbons become ring atoms and OC1CCCCC1 results.
        click(o, SketchModeFactory.create(ring("C1CCCCC1"), ed, o),
                (c0.getX() + c1.getX()) / 2, (c0.getY() + c1.getY()) / 2);
        assertEquals("OC1CCCCC1", smiles(ed));

        o = editor("CCO");
        ed = o.ed;
        MolAtom oxygen = ed.getMol().getAtom(2);
        // Clicking the oxygen with the bond tool grows one new carbon from it, turning CCO into
        // CCOC.
        click(o, new BondSM(ed, o, BondSM.createBond(1)), oxygen.getX(), oxygen.getY());
        assertEquals("CCOC", smiles(ed));
        Molecule n = new Molecule();
        n.add(new MolAtom(7));
        MolAtom c = ed.getMol().getAtom(0);
        // A one-atom nitrogen piece clicked on atom 0 replaces that carbon instead of adding an
        // atom, as NCOC shows.
        click(o, SketchModeFactory.create(n, ed, o), c.getX(), c.getY());
        assertEquals("NCOC", smiles(ed));
        // One undo reverts only the replacement and keeps the bond drawn before it.
        assertTrue(ed.undo());
        assertEquals("CCOC", smiles(ed));
    }

    /** A drawn chain of four atoms keeps the standard 1.54 bond length, as chains of odd length do. */
    @Test
    void aChainOfFourAtomsHasStandardBonds() throws Exception {
        Owner o = editor("O");
        drag(o, new ChainSM(o.ed, o, false), 10, 10, 14, 10);
        assertEquals("O.CCCC", smiles(o.ed));
        // The four-carbon chain has three bonds, and the lone oxygen has none; each bond must be
        // 1.54 within 0.01.
        for (MolBond b : o.ed.getMol().getBondArray()) {
            assertEquals(1.54, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 0.01);
        }
    }

    /** Attach Data per atom with nothing selected gives each atom a data group and keeps the molecule. */
    @Test
    void attachingDataToEachAtomKeepsTheMolecule() throws Exception {
        MolEditor ed = editor("CCO").ed;
        DataSgroupState state = new DataSgroupState();
        state.setFieldName("note");
        state.setDataVector(new Vector<>(List.of("x")));
        // Atom context with no selection yields one data group per atom, which is three for the
        // three heavy atoms of CCO.
        state.setContextName("Atom");
        state.setDisplayedChars("20");
        state.setDisplayedLines("1");
        state.setQueryOp("none");
        state.setQueryCode("none");
        state.setUnitValue("");
        new AttachDataCommand(state).execute(ed.getContext());
        assertEquals("CCO", smiles(ed));
        assertEquals(3, ed.getMol().getSgroupCount());
    }

    /** Ungroup at an atom of one of two groups ungroups that group only. */
    @Test
    void ungroupingAtAnAtomKeepsTheOtherGroup() throws Exception {
        // The molfile defines two GEN sgroups, one holding molfile atom 1 (index 0) and one
        // holding atom 3, the oxygen (index 2).
        MolEditor ed = editor(MolImporter.importMol("\n\n\n  3  2  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
                + "M  STY  2   1 GEN   2 GEN\nM  SAL   1  1   1\nM  SAL   2  1   3\nM  END\n", "mol")).ed;
        // Ungrouping at atom 0 removes only its own group, so the one that remains must be the
        // group holding atom 2.
        new UngroupSgroupCommand(new AtomPO(ed.getMol().getAtom(0))).execute(ed.getContext());
        assertEquals(1, ed.getMol().getSgroupCount());
        assertTrue(ed.getMol().getSgroup(0).contains(ed.getMol().getAtom(2)));
    }

    @Test
    void addsAndRemovesExplicitHydrogens() throws Exception {
        MolEditor ed = editor("CCO").ed;
        new HydrogenizeCommand().execute(ed.getContext());
        // CCO has six implicit hydrogens, so making them explicit gives 3 + 6 = 9 atoms.
        assertEquals(9, ed.getMol().getAtomCount());
        assertTrue(ed.undo());
        assertEquals(3, ed.getMol().getAtomCount());
        // Redo returns to the nine-atom state, which DeHydrogenizeCommand brings back to 3.
        assertTrue(ed.redo());
        new DeHydrogenizeCommand().execute(ed.getContext());
        assertEquals(3, ed.getMol().getAtomCount());
    }

    /** Selection: rectangle select, inverse, partial clean, delete, select all; undo after each. */
    @Test
    void selectionRules() throws Exception {
        Owner o = editor("CCO.c1ccccc1");
        MolEditor ed = o.ed;
        Molecule m = ed.getMol();
        // Bounding box of atoms 0 to 2, the CCO fragment; widening it by 0.4 on each side puts all
        // three inside, and the count of 3 shows that no ring atom is inside.
        double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9;
        for (int i = 0; i < 3; i++) {
            x0 = Math.min(x0, m.getAtom(i).getX());
            x1 = Math.max(x1, m.getAtom(i).getX());
            y0 = Math.min(y0, m.getAtom(i).getY());
            y1 = Math.max(y1, m.getAtom(i).getY());
        }
        drag(o, new RectangleSelectSM(ed, o), x0 - 0.4, y0 - 0.4, x1 + 0.4, y1 + 0.4);
        assertEquals(3, ed.getSelectionDoc().getMainMoleculeGraph().getAtomCount());
        assertFalse(ed.isAllSelected());
        // The molecule has 9 atoms, so inverting a selection of 3 selects 6; inverting again
        // restores the CCO selection.
        ed.inverseSelection();
        assertEquals(6, ed.getSelectionDoc().getMainMoleculeGraph().getAtomCount());
        ed.inverseSelection();

        // the selected atoms are cleaned, the others stay where they are
        Molecule c = ed.getMol().cloneMoleculeWithDocument();
        DPoint3 ringAtom = c.getAtom(3).getLocation();
        for (int i = 0; i < 3; i++) {
            // The three selected atoms are pressed 0.05 apart on the x axis, so the clean must
            // spread the first pair back to about 1.54.
            c.getAtom(i).setXY(i * 0.05, 0);
        }
        assertTrue(CleanCommand.partialClean(c, "", ed.getContext()));
        assertEquals(0, ringAtom.distance(c.getAtom(3).getLocation()), 1e-9);
        assertEquals(1.54, c.getAtom(0).getLocation().distance(c.getAtom(1).getLocation()), 0.05);

        // Deletes the selected CCO fragment, which leaves benzene and clears the selection.
        new DeleteSelectionCommand(new Object(), false).call(ed.getContext());
        assertEquals("c1ccccc1", smiles(ed));
        assertFalse(ed.hasSelection());
        assertTrue(ed.undo());
        assertEquals("CCO.c1ccccc1", smiles(ed));
        // After edit(13), the test expects every atom selected.
        ed.edit(13);
        assertTrue(ed.isAllSelected());
        // With everything selected, partialClean returns false, unlike the partial selection
        // above.
        assertFalse(CleanCommand.partialClean(ed.getMol().cloneMoleculeWithDocument(), "", ed.getContext()));
        new DeleteSelectionCommand(new Object(), false).call(ed.getContext());
        // The undo above restored the full molecule, so deleting the full selection leaves the
        // editor empty.
        assertTrue(ed.isEmpty());
    }

    /** A new edit after undo drops the redo states; the capacity bounds the undo steps. */
    @Test
    void undoHistoryRules() throws Exception {
        MolEditor ed = editor("CCCO").ed;
        // With capacity 3, three removals are made but only two undos succeed: O goes back to CO
        // and then to CCO, and a third undo fails.
        ed.setUndo(3);
        for (int i = 0; i < 3; i++) {
            // Atom 0 is removed each time: CCCO becomes CCO, then CO, then O.
            new RemoveAtomCommand(ed.getMol().getAtom(0)).execute(ed.getContext());
        }
        assertEquals("O", smiles(ed));
        assertTrue(ed.undo());
        assertTrue(ed.undo());
        assertEquals("CCO", smiles(ed));
        assertFalse(ed.undo());
        assertTrue(ed.isRedoEnabled());
        // A new command after the undos clears the redo states.
        new RemoveAtomCommand(ed.getMol().getAtom(2)).execute(ed.getContext());
        assertEquals("CC", smiles(ed));
        assertFalse(ed.isRedoEnabled());
    }

    @Test
    void savesMrvAndSmilesAndReadsThemBack(@TempDir Path dir) throws Exception {
        MolEditor ed = editor("OC1CCCCC1").ed;
        // The saver chooses the format from the file name, as the check for <cml in out.mrv shows;
        // each file reads back as the same SMILES.
        for (String name : new String[] {"out.mrv", "out.smiles"}) {
            File f = dir.resolve(name).toFile();
            new FileSaver(false, FileSaver.WriteBOM.OFF)
                    .performSave(ed.getMol().cloneMoleculeWithDocument(), f, null, null, null, false);
            MolImporter imp = new MolImporter(f);
            assertEquals("OC1CCCCC1", MolExporter.exportToFormat(imp.read(), "smiles").trim());
            imp.close();
        }
        assertTrue(Files.readString(dir.resolve("out.mrv")).contains("<cml"));
    }

    /** Saving over an existing file with an empty molecule map rewrites the whole file. */
    @Test
    void overwritesAnExistingFileWhenTheMoleculeMapIsEmpty(@TempDir Path dir) throws Exception {
        File f = dir.resolve("out.mrv").toFile();
        new FileSaver(false, FileSaver.WriteBOM.OFF)
                .performSave(MolImporter.importMol("OC1CCCCC1", "smiles"), f, null, null, null, false);
        // The first save passed null where this one passes an empty map; reading back gives CCN
        // and then null, so nothing of the first molecule remains.
        new FileSaver(false, FileSaver.WriteBOM.OFF)
                .performSave(MolImporter.importMol("CCN", "smiles"), f, new java.util.HashMap<>(), null, null, false);
        MolImporter imp = new MolImporter(f);
        assertEquals("CCN", MolExporter.exportToFormat(imp.read(), "smiles").trim());
        assertEquals(null, imp.read());
        imp.close();
    }

    @Test
    void insertsATemplateFromTheRingsFile() throws Exception {
        List<Template> set = TemplateSetLocation.importTemplates("/beldetia/marvin/templates/rings.t",
                Integer.MAX_VALUE, 0);
        // get() throws if no template has the long name Benzene, which fails the test.
        Template benzene = set.stream().filter(t -> "Benzene".equals(t.getLongName())).findFirst().get();
        Owner o = editor("CCO");
        click(o, SketchModeFactory.create(new TemplateAction(benzene).getMol(), o.ed, o), 20, 20);
        // The smiles:a export is expected to print the inserted ring in aromatic form, as
        // c1ccccc1.
        assertEquals("CCO.c1ccccc1", MolExporter.exportToFormat(o.ed.getMol(), "smiles:a").trim());
    }

    /** As SketchPanel.checkStructure runs it: results point at the atoms of the edited molecule. */
    @Test
    void structureCheckerFindsTheValenceError() throws Exception {
        // Atom 1 has five carbon neighbours, more than carbon's valence allows, so exactly one
        // result is expected, and it names that atom.
        Molecule m = MolImporter.importMol("CC(C)(C)(C)C", "smiles");
        SketchCheckerRunner runner = new SketchCheckerRunner(new ActionStringBasedConfigurationReader(
                "valence..aromaticity..overlappingatoms..overlappingbonds"));
        runner.setMolecule(m);
        List<StructureCheckerResult> results = runner.checkAndWait();
        assertEquals(1, results.size());
        // The result must hold the atom object of this same molecule, not an equal copy from
        // another molecule.
        assertEquals(List.of(m.getAtom(1)), results.get(0).getAtoms());
    }
}
