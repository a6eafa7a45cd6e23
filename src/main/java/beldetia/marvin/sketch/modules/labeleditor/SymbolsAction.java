/*
 * Opens a symbols dialog, loaded as a module, that offers recently used symbols newest first. The
 * chosen symbol is inserted at the caret of the editor pane taken from the event, using the
 * caret's character attributes. The history is a static list shared by every instance, kept oldest
 * to newest and capped at MAX_HISTORY_SIZE.
 */
package beldetia.marvin.sketch.modules.labeleditor;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SymbolsAction extends StyledEditorKit.StyledTextAction {

	private static final Logger LOG = LoggerFactory.getLogger(SymbolsAction.class);
	
	/**
	 * Static, so the history outlives each action instance; the oldest symbol is at index 0.
	 */
	private static final List<Symbol> lastUsedSymbols = new ArrayList<>();

	private static final int MAX_HISTORY_SIZE = 24;
	
	private static final long serialVersionUID = 1973472347487609144L;

	public SymbolsAction() {
		super("Symbols");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JComponent component = null;
		if (e.getSource() instanceof JComponent) {
			component = (JComponent) e.getSource();
		}

		// The dialog implementation is loaded by class name on every invocation; if load returns
		// null, nothing opens.
		SymbolsDialogProvider provider = (SymbolsDialogProvider) MarvinModule
				.load("beldetia.marvin.sketch.swing.modules.symbolsdialog.impl.LRUDialog", null);
		if (provider != null) {
			// The history is passed as a reversed copy wrapped read-only, so the dialog cannot
			// change the shared list.
			provider.open(component, 5, Collections.unmodifiableCollection(createLRUSymbols()), createEditable(e));
		}
	}

	private Editable createEditable(ActionEvent e) {
		return new Editable() {
			final JEditorPane editor = getEditor(e);

			{
				if (editor == null) {
					LOG.error("Focused Text component is not instance of JEditorPane");
				}
			}

			@Override
			public void insert(Symbol symbol) {
				saveSymbol(symbol);

				int caretPos = editor.getCaretPosition();
				// The new character takes the attributes of the character at the caret, so it
				// matches the surrounding style.
				AttributeSet attr = ((StyledDocument) editor.getDocument()).getCharacterElement(caretPos)
						.getAttributes();
				try {
					editor.getDocument().insertString(caretPos, Character.toString((char) symbol.getCharacter()), attr);
				} catch (BadLocationException e) {
					LOG.error("Character insert failed.", e);
				}
			}

			private void saveSymbol(Symbol symbol) {
				// Removing before adding moves a repeated symbol to the end instead of listing it
				// twice; this depends on Symbol's equals.
				lastUsedSymbols.remove(symbol);
				lastUsedSymbols.add(symbol);

				// drop the oldest entries beyond the history limit
				Iterator<Symbol> it = lastUsedSymbols.iterator();
				// The iterator starts at the oldest entry, so the overflow is dropped from the
				// front, e.g. 25 entries lose the first one and 24 remain.
				while (lastUsedSymbols.size() > MAX_HISTORY_SIZE) {
					it.next();
					it.remove();
				}
			}

			@Override
			public String getDefaultFontFamily() {
				return "SansSerif";
			}
		};
	}

	private List<Symbol> createLRUSymbols() {
		List<Symbol> result = new ArrayList<>();
		// Walking backward yields the most recently used symbol first.
		for (int i = lastUsedSymbols.size() - 1; i >= 0; i--) {
			result.add(lastUsedSymbols.get(i));
		}
		return result;
	}

}
