/*
 * Holds the state of the symbol picker: the CharacterMap of the current font, the selected symbol
 * and block, and a most-recent-first list of symbols. Changing the font, symbol or block keeps
 * these consistent. insert moves the current symbol to the front of that list before handing it to
 * the editor.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Font;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;

final class CharacterModel {
    private final Editable editor;
    private Character.UnicodeBlock block;
    private CharacterMap map;
    private Symbol symbol; //current symbol
    private final Deque<Symbol> lru;

    public CharacterModel(Editable editor, Collection<Symbol> symbols) {
        this.editor = editor;
        lru = new LinkedList<Symbol>(symbols);
        if (!lru.isEmpty()) {
            this.symbol = lru.getFirst();
        }
        // With no recent symbols, the editor's default font family is used.
        setFont(symbol != null ? symbol.getFontFamily() : editor.getDefaultFontFamily());
    }

    public Font getFont() {
        return map.getFont();
    }

    public Collection<Symbol> getSymbols() {
        return Collections.unmodifiableCollection(lru);
    }

    public String getFontFamily() {
        return map.getFont() != null ? map.getFont().getFamily() : null;
    }

    public void setFont(final String family) {
        map = CharacterMap.lookup(family);
        // Keeps the same code point in the new font when that font can show it; otherwise falls
        // back to the map's first character.
        if (symbol != null && map.getFont().canDisplay(symbol.getCharacter())) {
            setSymbol(new Symbol(getFontFamily(),symbol.getCharacter()));
        } else {
            setSymbol(new Symbol(getFontFamily(),map.getCharacter(0)));
        }
    }

    public CharacterMap getMap() {
        return map;
    }

    public int getCharacterIndex() {
        // Gives -1 when the current symbol belongs to another font family, because its code point
        // need not be in this map.
        return symbol != null && equals(getFontFamily(),symbol.getFontFamily()) ?
                map.indexOf(symbol.getCharacter()) : -1;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(final Symbol symbol) {
        this.symbol = symbol != null ? new Symbol(symbol.getFontFamily(),symbol.getCharacter()) : null;
        // A code point of -1 leaves the selected block unchanged.
        if (symbol != null && symbol.getCharacter() != -1) {
            this.block = Character.UnicodeBlock.of(this.symbol.getCharacter());
        }
    }

    public void setCharacter(final int codePoint) {
        setSymbol(new Symbol(getFontFamily(),codePoint));
    }

    public Character.UnicodeBlock getBlock() {
        return block;
    }

    public void setBlock(final Character.UnicodeBlock selectedBlock) {
        this.block = selectedBlock;
        // Keeps the current symbol when it already lies in the chosen block; otherwise takes the
        // block's first character and marks it as user chosen.
        if (symbol == null || !selectedBlock.equals(Character.UnicodeBlock.of(symbol.getCharacter()))) {
            symbol = new Symbol(getFontFamily(),
                    map.getCharacter(map.getBlockStart(selectedBlock)),
                    Symbol.Source.USER);
        }
    }

    public void insert() {
        if (symbol == null) {
            return;
        }
        // Removing first means an equal symbol ends up once, at the front, instead of twice.
        lru.remove(symbol);
        lru.addFirst(symbol);
        editor.insert(symbol);
    }

    private static boolean equals(final Object o1, final Object o2) {
        return o1==o2 || (o1 != null && o1.equals(o2));
    }
}
