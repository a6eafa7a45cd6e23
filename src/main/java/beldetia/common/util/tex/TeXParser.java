package beldetia.common.util.tex;

import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An abstract class that uses a {@code TeXLexer} to parse and convert the given input to {@code blocks} of grouped
 * {@code String}s, set specific {@code AttributeSet}s for font and style, and stateful remove modifiers if they get
 * closed by another {@code TokenType}.
 * 
 */
public abstract class TeXParser {

    protected TeXLexer lexer;

    protected boolean autoformat = true;
    private MutableAttributeSet currentStyleAttribute = new SimpleAttributeSet();
    private MutableAttributeSet currentFontAttribute = new SimpleAttributeSet();
    private Stack<StringToken> tokenHistory = new Stack<StringToken>();
    private StringToken currentBlock;
    private boolean escaped = false;
    private boolean removeSubscript = false;
    private boolean removeSuperscript = false;

    /**
     * Parses the next available part of the {@code String} input and constructs a group.
     */
    public void readBlock() {
        currentBlock = null;

        if (!autoformat) {
            // With auto-formatting off, numbers and charges are never subscripted or
            // superscripted.
            escaped = true;
        }

        if (lexer.hasNext()) {
            // Automatic subscript or superscript applies to one block only and is cleared before
            // the next token is read.
            if (removeSubscript) {
                StyleConstants.setSubscript(currentStyleAttribute, false);
                removeSubscript = false;
            }
            if (removeSuperscript) {
                StyleConstants.setSuperscript(currentStyleAttribute, false);
                removeSuperscript = false;
            }

            StringToken token = lexer.nextToken();

            if (token.getType().isModifier()) { // MODIFIER
                if (token.getType() == TokenType.NORMAL) {
                    currentFontAttribute = new SimpleAttributeSet();
                    currentStyleAttribute = new SimpleAttributeSet();
                    // A normal token resets all styles and discards open modifiers and blocks.
                    tokenHistory.clear();
                } else {
                    toggleStyle(token, true);
                    tokenHistory.push(token);
                }
            } else if (token.getType() == TokenType.BLOCK_OPEN) { // BLOCK OPEN
                tokenHistory.push(token);
            } else if (token.getType() == TokenType.LITERAL) { // LITERAL
                currentBlock = token;
            } else if (token.getType().isCharge()) {
                currentBlock = new StringToken(token.getMatch(), TokenType.LITERAL);
                if (!escaped) {
                    StyleConstants.setSuperscript(currentStyleAttribute, true);
                    removeSuperscript = true;
                }
            } else if (token.getType() == TokenType.NUMERIC) {
                currentBlock = new StringToken(token.getMatch(), TokenType.LITERAL);
                if (!escaped) {
                    StyleConstants.setSubscript(currentStyleAttribute, true);
                    removeSubscript = true;
                }
            } else if (token.getType() == TokenType.BLOCK_CLOSE) { // BLOCK CLOSE
                boolean openFound = false;
                boolean finished = false;
                // Modifiers are switched off while unwinding; a second block-open is pushed back,
                // so the close stops at the enclosing group.
                while (!tokenHistory.isEmpty() && !finished) {
                    StringToken historyItem = tokenHistory.pop();

                    if (historyItem.getType().isModifier()) {
                        toggleStyle(historyItem, false);
                        continue;
                    }

                    if (historyItem.getType() == TokenType.BLOCK_OPEN) {
                        if (openFound) {
                            finished = true;
                            tokenHistory.push(historyItem);
                        }
                        openFound = true;
                    }
                }
            }

            // Reading goes on recursively until a literal is produced or the input is exhausted; a
            // null block marks the end.
            if (currentBlock == null || currentBlock.getType() != TokenType.LITERAL) {
                readBlock();
            }
        }
    }

    /**
     * Returns a block of parsed text bounded by modifier tokens
     * 
     * @return {@code String}
     */
    public String getCurrentBlock() {
        if (currentBlock == null) {
            return null;
        }

        return currentBlock.getValue();
    }

    /**
     * Returns the current {@code AttributeSet} set by the {@code toggleStyle} function
     * 
     * @return {@code AttributeSet}
     */
    public AttributeSet getCurrentAttributes() {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        // The result is a copy, so later style changes do not alter attributes already passed to
        // the document.
        attributes.addAttributes(currentStyleAttribute);
        attributes.addAttributes(currentFontAttribute);
        return attributes;
    }

    /**
     * Toggles the state and corresponding {@code AttributeSet} of a given {@code StringToken}.
     * 
     * @param token
     *            modifier {@code StringToken}
     * @param toggle
     *            <code>true</code> to switch the style on, <code>false</code> to switch it off
     */
    protected void toggleStyle(StringToken token, boolean toggle) {
        if (token.getType() == TokenType.ITALIC) {
            StyleConstants.setItalic(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.BOLD) {
            StyleConstants.setBold(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.UNDERLINE) {
            StyleConstants.setUnderline(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SUB) {
            // Text inside explicit sub or sup is escaped, so numbers in it are not formatted
            // again.
            escaped = toggle;
            StyleConstants.setSubscript(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SUP) {
            escaped = toggle;
            StyleConstants.setSuperscript(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SMALL) {
            if (toggle) {
                StyleConstants.setFontSize(currentFontAttribute, 8);
            } else {
                // Leaving small text drops all font attributes, not only the size.
                currentFontAttribute = new SimpleAttributeSet();
            }
        } else if (token.getType() == TokenType.ESCAPE) {
            escaped = toggle;
        }
    }
}
