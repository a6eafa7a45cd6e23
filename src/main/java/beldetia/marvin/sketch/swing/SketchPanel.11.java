package beldetia.marvin.sketch.swing;
import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.TransferDataImporter;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.HTMLTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MTextBoxTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel implements WindowListener,
		ComponentListener, AncestorListener, ChangeListener, ToolOwner,
		CommandExcecutor, CommandCaller {

	private SketchCanvas sketchCanvas;

	private transient KeyboardInput keyboardInput;

	private EditorTool currentTool;

	private boolean isViewRotated;

	private final MolEditor editor;

	private boolean componentAdded;

	private Molecule initMolecule;

	private class SketchMouseListener extends MouseAdapter {

		private void setEnableInsertAnalysisBoxActionOnSelection() {
			MDocument document = getEditor().getDocument();
			boolean thereIsNoSelection = !MoleculeRelatedUtilities.hasSelection(document);
			boolean hasAnalysisBox = MoleculeRelatedUtilities.hasAnalysisBox(document);

			// With nothing selected but an analysis box present, the decision is delegated.
			// Otherwise the action is enabled only for a single, complete structure selection with
			// no pseudo or alias atoms.
			if (thereIsNoSelection && hasAnalysisBox) {
				boolean enable = canEnableInsertAnalysisBoxAction();
				getInsertAnalysisBoxAction().setEnabled(enable);
			} else {
				// there is a selection, or no analysis box
				boolean multipleSelection = MoleculeRelatedUtilities.hasMultipleSelection(document);
				boolean partialSelection = MoleculeRelatedUtilities.hasPartialSelection(document);
				boolean noStructureSelection = MoleculeRelatedUtilities.hasNoStructureSelection(document);
				boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtomSelection(document);
				boolean alias = MoleculeRelatedUtilities.hasAliasAtomSelection(document);
				boolean enable = !multipleSelection && !partialSelection
						&& !noStructureSelection
						&& !pseudo
						&& !alias;
				getInsertAnalysisBoxAction().setEnabled(enable);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (!getCanvas().isEnabled()) {
				return;
			}
			if (sketchCanvas.popupVisible()) {
				return;
			}
			if (!currentTool.isEnabled()) {
				return;
			}

			int x = e.getX();
			int y = e.getY();

			int nav = getCanvas().getNavMode();
			if (nav != 0) {
				MolPainter p = getCanvas().getPainter();
				DPoint3 roto;
				roto = getCanvas().calcTransformCenter(nav,
						getEditor().getDocument().calcCenter(
								getEditor().getPainter()
										.getTransformations()
										.getViewTransform()));
				CTransform3D u = new CTransform3D();
				u.setIdentity();

				// A vertical drag zooms by dy relative to canvas height, capped at ±10% per event.
				// Example: height 500, dy 25 gives c = 0.05 and scale × 1.05; dy 100 gives 0.2,
				// capped to 0.1, so scale × 1.1.
				if (nav == 8) {
					Dimension d = getCanvas().getSize();
					double dy = e.getY() - getCanvas().getDraggedPointerY();
					double c = dy / d.height;
					if (c > 0.1) {
						c = 0.1;
					}
					if (c < -0.1) {
						c = -0.1;
					}
					p.setScale(p.getScale() * (1 + c));

				} else if (nav == 24) {
					getCanvas().rot3D(e, u);
					u.setRotationCenter(roto);
					p.transform(u, false);
				}
				// Any nonzero nav mode ends here, so a navigation drag never reaches the current
				// tool and clears the pointed object.
				getEditor().setPointedObject(null);
				sketchCanvas.setDraggedPointer(x, y);
				sketchCanvas.repaint();
			} else {
				doDragging(x, y);

				boolean dirty1 = setScreenPointerPos(x, y);

				int mod = e.getModifiers();
				// Ctrl on other platforms, Alt (Option) on macOS. The tool still gets pointerDrag
				// afterwards.
				if (((!BasicEnvironment.isMacOs()) && ((mod & InputEvent.CTRL_MASK) != 0))
						|| BasicEnvironment.isMacOs() && ((mod & InputEvent.ALT_MASK) != 0)) {
					// Ctrl drag, Option drag on Mac
					ctrlOptDrag(x, y);
				}
				boolean dirty2 = currentTool.pointerDrag(e.getModifiers(), e);
				getEditor().getInputState().setDragged(true);
				setCleanDim(getEditor().getMolDim());

				// Only a change reported by the tool rebuilds the canvas. A pointer move alone
				// just repaints.
				if (dirty2) {
					updateCanvas();
				}

				if (dirty1 || dirty2) {
					getCanvas().repaint();
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Runs before the enabled checks, so it is notified even while the canvas or tool is
			// disabled.
			CalculationPromoter.mouseMoved(editor.getPointedObject());
			if (!getCanvas().isEnabled()) {
				return;
			}
			if (!currentTool.isEnabled()) {
				return;
			}
			if (sketchCanvas.popupVisible()) {
				return;
			}

			Object pntObjOld = getEditor().getObjectAtPointer();

			boolean dirty = setScreenPointerPos(e.getX(), e.getY());
			// The tool reacts to the move while holding the main molecule graph lock, so the graph
			// cannot change under it during the move.
			synchronized (getEditor().getDocument().getMainMoleculeGraph().getLock()) {
				dirty |= currentTool.pointerMove(e.getModifiers(), e);
			}
			// switch to StructureScaleSM when the pointer is over a handle of the selection
			if (!getEditor().getSelectionDoc().isEmpty()
					&& !getEditor().getInputState().isDragged()
					&& !getCanvas().getPainter().isViewRotated()
					&& getEditor().findSelectionHPointsAt(
							getEditor().getScreenPointerPos()) != -1
					&& !(currentTool instanceof StructureScaleSM)) {
				StructureScaleSM scaleSM = new StructureScaleSM(currentTool,
						getEditor(), getEditor().getSelectionDoc());
				setTool(scaleSM, false, false);
				dirty = true;
			}
			if (dirty) {
				sketchCanvas.revalidate();
				sketchCanvas.repaint();
			}

			Object pntObjNew = getEditor().getObjectAtPointer();
			// Identity comparison, not equals. Pending keyboard input is discarded whenever the
			// pointed object changes.
			if (pntObjOld != pntObjNew) {
				changeListeners.firePropertyChange("objectAtPointer", pntObjOld, pntObjNew);
				keyboardInput.clear();
			}
		}
	}

	private Action getInsertAnalysisBoxAction() {
		return getGUIModule().getActions().getAction("addAnalysisBox");
	}

	@Override
	public void ancestorAdded(final AncestorEvent event) {
		// defers the initialization to a later pass of the AWT event queue
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The flag makes the deferred molecule load happen only on the first
				// ancestorAdded. initMolecule is cleared so it is not set again.
				if (!componentAdded) {
					componentAdded = true;
					if (initMolecule != null) {
						setMol(initMolecule);
						initMolecule = null;
					}
				}
			}
		});
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		// do nothing
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// do nothing
	}

	public void componentResized(ComponentEvent e) {
		// Resize events from other components are ignored.
		if (e.getSource() != sketchCanvas) {
			return;
		}
		if (getEditor().getMol() != null) {
			updateNameBox();
		}
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {

	}

	public void componentHidden(ComponentEvent e) {

	}

	protected void fireMoleculeFileOpened() {
		changeListeners.firePropertyChange(
				"SketchEvent-MoleculeFileOpened", null, getFile());
	}

	/**
	 * The resize runs after the insert, so wrapping and corners are computed from the new content
	 * and the current transform.
	 */
	private void insertAndResizeDocument(MTextBox textBox, MTextDocument document) {
		textBox.insertDocument(document);
		resizeTextBox(textBox);
	}

	private void resizeTextBox(MTextBox textBox) {
		MolPainterCommon common = sketchCanvas.getPainter().getCommon();
		CTransform3D transform = sketchCanvas.getPainter().getTransformations().getTransformMatrix();
		BoundCalculator.wrapTextAndCalculateTextBoxCorners(textBox, transform, common);
	}

	private class TextFlavorImporter implements TransferDataImporter {

		private final MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextFlavorImporter.class.getSimpleName());

		TextFlavorImporter(MTextBox textBox) {
			if (textBox == null) {
				throw new IllegalArgumentException("Text box cannot be null");
			}
			this.textBox = textBox;
		}

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}

			// An unsupported flavor is only logged. The conversion below then returns false.
			if (!MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data");
			}

			MDocument doc = new MDocument(new Molecule());
			textBox.setAutoSize(true);
			boolean success = convertTransferDataForMarvin(transferData, flavor);
			// The text box is added only on success. The sketch mode below is set either way.
			if (success) {
				doc.addObject(textBox);
			}
			EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(),
					getEditor(), SketchPanel.this);
			setSketchMode(sm, true, false, false, true);
			return success;
		}

		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			DataFlavor[] transferDataFlavors = MTextDocumentTransferable.getSupportedDataFlavors();
			List<DataFlavor> flavors = new ArrayList<DataFlavor>(1);
			// Yields at most one flavor, the first MTextDocument flavor. The result is empty if
			// there is none.
			for (DataFlavor flavor : transferDataFlavors) {
				if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
					flavors.add(flavor);
					break;
				}
			}

			return flavors.iterator();
		}

		private boolean convertTransferDataForMarvin(Object transferData, DataFlavor flavor) {
			LOG.debug("Clipboard data {} of flavor {}", transferData, flavor);

			if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
				return pasteAsDocument(transferData);
			} else {
				return false;
			}
		}

		private boolean pasteAsDocument(Object transferData) {
			try {
				insertAndResizeDocument(textBox, (MTextDocument) transferData);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert document object clipboard data", t);
				return false;
			}
		}

	}

	private class TextFlavorsImporter implements TransferDataImporter {

		private final MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextFlavorsImporter.class.getSimpleName());

		TextFlavorsImporter(MTextBox textBox) {
			if (textBox == null) {
				throw new IllegalArgumentException("Text box cannot be null");
			}
			this.textBox = textBox;
		}

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}

			if (!isSupportedFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data: {}", flavor);
			}
			textBox.setAutoSize(true);
			return convertTransferDataForMarvin(transferData, flavor);
		}


		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			DataFlavor[] transferDataFlavors = MTextDocumentTransferable.getSupportedDataFlavors();
			List<DataFlavor> flavors = new ArrayList<DataFlavor>(Arrays.asList(transferDataFlavors));
			// Complement of TextFlavorImporter: every flavor except the first MTextDocument one.
			// The break after remove is required, because continuing the for-each over a modified
			// ArrayList throws ConcurrentModificationException.
			for (DataFlavor flavor : flavors) {
				if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
					flavors.remove(flavor);
					break;
				}
			}

			return flavors.iterator();
		}

		/**
		 * Matching uses DataFlavor.equals against the list above, rebuilt on every call.
		 */
		private boolean isSupportedFlavor(DataFlavor flavor) {
			Iterator<DataFlavor> it = getSupportedFlavors();
			while (it.hasNext()) {
				if (it.next().equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		private boolean convertTransferDataForMarvin(Object transferData, DataFlavor flavor) {
			LOG.debug("Clipboard data {} of flavor {}", transferData, flavor);

			// Checked in this order, so a flavor matching several tests is handled by the first
			// branch.
			if (MTextDocumentTransferable.isRTFFlavor(flavor)) {
				return pasteAsRTF(transferData);
			} else if (HTMLTransferable.isHtmlFlavor(flavor)) {
				return pasteAsHtml(transferData);
			} else if (HTMLTransferable.isCXNFormattedFlavor(flavor)) {
				return pasteAsCxnFormatted(transferData);
			} else if (MTextDocumentTransferable.isPlainTextFlavor(flavor)) {
				return pasteAsPlainText(transferData);
			} else if (MTextDocumentTransferable.isStringFlavor(flavor)) {
				return pasteAsString(transferData);
			} else {
				return false;
			}
		}

		private boolean pasteAsRTF(Object transferData) {
			try {
				Document d = DocumentConverter.convertToDocument((InputStream) transferData);
				// Each call strips at most one trailing newline, so up to three are removed.
				removeEOL(d);
				removeEOL(d);
				removeEOL(d);
				MTextDocument document = DocumentConverter.convert(d);
				textBox.insertDocument(document);
				resizeTextBox(textBox);
				return true;
			} catch (DocumentConversionException e) {
				LOG.warn("Failed to convert RTF clipboard data", e);
				return false;
			}
		}

		private void removeEOL(Document document) {
			// An empty document has no last character, and offset −1 would be invalid.
			if (document.getLength() == 0) {
				return;
			}
			try {
				int offset = document.getLength() - 1;
				if (document.getText(offset, 1).equals("\n")) {
					document.remove(offset, 1);
				}
			} catch (BadLocationException e) {
				LOG.warn("Failed to remove EOL when converting RTF clipboard data", e);
			}
		}

		private boolean pasteAsHtml(Object transferData) {
			try {
				MTextDocument document = DocumentConverter.convertFromHTML((String) transferData);
				insertAndResizeDocument(textBox, document);
				return true;
			} catch (DocumentConversionException e) {
				LOG.warn("Failed to convert HTML clipboard data", e);
				return false;
			}
		}

		private boolean pasteAsCxnFormatted(Object transferData) {
			try {
				// Text attribute of text box contains formatted text; just add the
				// incoming formatted string to it.
				String orig = textBox.getAttribute("text");
				// The incoming value is appended to the formatted text attribute as is, not
				// parsed.
				textBox.setAttribute("text", orig + transferData);
				int i = textBox.getText().length(); // set caret position to the end of the text
				textBox.setCursorPos(i, false);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert CXN-formatted clipboard data", t);
				return false;
			}
		}

		private boolean pasteAsPlainText(Object transferData) {
			try {
				// "\A" matches only the start of input, so next() returns the whole stream as one
				// token. An empty stream throws NoSuchElementException, which is caught and
				// returns false.
				String EOF = "\\A";
				InputStream transferDataInputStream = (InputStream) transferData;
				Scanner scanner = new Scanner(transferDataInputStream);
				scanner.useDelimiter(EOF);
				String converted = scanner.next();
				// Closing the scanner also closes the transfer stream. The scanner decodes using
				// the platform default charset.
				scanner.close();
				textBox.addString(converted);
				resizeTextBox(textBox);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert plain text clipboard data", t);
				return false;
			}
		}

		/**
		 * A value that is not a String throws ClassCastException out of this method.
		 */
		private boolean pasteAsString(Object transferData) {
			textBox.addString((String) transferData);
			resizeTextBox(textBox);
			return true;
		}

	}

	private class TextBoxTransferDataImporter implements TransferDataImporter {

		private MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextBoxTransferDataImporter.class.getSimpleName());

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}
			// Unlike the text importers, an unsupported flavor is rejected here before any change.
			if (!MTextBoxTransferable.isMTextBoxFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data: {}", flavor);
				return false;
			}
			// The pasted box itself, not a copy, goes into a fresh document that backs the new
			// sketch mode. The field is replaced on every import.
			textBox = (MTextBox) transferData;
			MDocument doc = new MDocument(new Molecule());
			doc.addObject(textBox);
			EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(),
					getEditor(), SketchPanel.this);
			setSketchMode(sm, true, false, false, true);
			return true;
		}

		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			return Arrays.stream(MTextBoxTransferable.getSupportedDataFlavors())
					.iterator();
		}

	}


}
