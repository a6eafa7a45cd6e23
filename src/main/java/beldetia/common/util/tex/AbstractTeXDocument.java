/*
 * Builds a styled Swing document from TeX-like source text and keeps a source string in step with
 * later edits. On construction the subclass's parser splits the source into text blocks with
 * attributes. Those blocks are inserted in order and recorded in a static cache keyed by source,
 * so a later document with the same source replays them instead of parsing. Once the content is
 * built the document listens to itself, and each insert, removal or attribute change rebuilds
 * source by walking the content runs and emitting exchanger tokens for bold, italic, underline,
 * subscript and superscript. Switching auto formatting on or off resets to the original source,
 * drops its cache entry and parses again.
 */
package beldetia.common.util.tex;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

/**
 * Abstract class that defines a basic {@code Document} with TeX support
 * 
 */
public abstract class AbstractTeXDocument extends DefaultStyledDocument implements TeXDocument, DocumentListener {

    /**
     * Shared by every instance and keyed by source text. The constructor, parse and load lock on
     * it, which is the same monitor ParsedCache's synchronized methods use, so the
     * contains-then-load-or-parse sequence runs as one step across threads.
     */
    private static final ParsedCache CACHE = new ParsedCache();

    private static final long serialVersionUID = -6888164536222541597L;

    protected TokenExchanger tokenExchanger = new EmptyTokenExchanger();
    /**
     * Kept unchanged so updateSource can fall back to it on a read error and the formatting
     * switches can reparse from it.
     */
    protected final String originalSource;
    protected String source;
    protected final TeXParser parser;

    protected boolean autoFormatting = true;

    /**
     * Override this method to define the parser used to handle {@code TeX} expressions.
     * 
     * @return {@code TeXParser}
     */
    protected abstract TeXParser getParser();

    /**
     * Constructor that will parse and convert the given {@code String} into a basic {@code Document} object.
     * 
     * @param source
     *            {@code String} based source
     */
    protected AbstractTeXDocument(String source) {
        originalSource = source;
        this.source = source;

        // getParser runs before the subclass constructor body, so a subclass's parser cannot rely
        // on that subclass's own instance fields being set.
        this.parser = getParser();
        synchronized (CACHE) {
            if (CACHE.contains(this.source)) {
                load();
            } else {
                parse(parser);
            }
        }

        // Registered only after the initial content is inserted, so building the document does not
        // rewrite source; every later edit does.
        addDocumentListener(this);
    }

    /**
     * Each pattern is anchored at both ends, so it matches only when the whole string is such a
     * value.
     */
    private static final Pattern dotSeperatedNumberPattern = Pattern.compile("(^[0-9]+(\\.|,)?[0-9]*$)");
    private static final Pattern chargePattern = Pattern.compile("(^[0-9]+(\\+|-)$)");
    private static final Pattern rGroupPattern = Pattern.compile("^(R)([0-9]+$)");

    /**
     * Wraps a whole-string number, charge or R group number in an escaped group and drops thin
     * spaces: "3,5" becomes "\{3,5}", "2+" becomes "\{2+}" and "R12" becomes "R\{12}", while "H2O"
     * is left alone because no pattern spans it.
     */
    protected static String preProcess(String s) {
        String processed = s;

        processed = dotSeperatedNumberPattern.matcher(processed).replaceAll("\\\\{$1}");
        processed = chargePattern.matcher(processed).replaceAll("\\\\{$1}");
        processed = rGroupPattern.matcher(processed).replaceAll("$1\\\\{$2}");
        processed = processed.replace("\u2009", ""); // remove thin space

        return processed;
    }

    /**
     * Transform the given {@code String} into {@code Document}.
     * 
     * @param parser
     *            used {@code TeXParser}
     */
    private void parse(TeXParser parser) {
        // The document is emptied first, so a repeated call replaces the content rather than
        // appending to it.
        synchronized (CACHE) {
            try {
                remove(0, getLength());
            } catch (BadLocationException e) {
            }
            ParsedCacheEntry cacheEntry = new ParsedCacheEntry();
            // readBlock leaves the current block null once input runs out, which ends the loop;
            // each block is stored and appended with its attributes in the same order load later
            // replays them.
            parser.readBlock();
            while (parser.getCurrentBlock() != null) {
                try {
                    cacheEntry.put(parser.getCurrentBlock(), parser.getCurrentAttributes());
                    insertString(getLength(), parser.getCurrentBlock(), parser.getCurrentAttributes());
                } catch (BadLocationException e) {
                }
                parser.readBlock();
            }
            // When the listener is already registered, as in the formatting switches, the remove
            // and inserts above have each fired updateSource, so the key used here is the
            // regenerated source.
            CACHE.put(source, cacheEntry);
        }
    }
    
    /**
     * Called only after contains returned true under the same lock. Chunks and attributes were
     * added in pairs, so index i of each list belongs together.
     */
    private void load() {
        synchronized (CACHE) {
            ParsedCacheEntry cacheEntry = CACHE.get(source);
            for (int i = 0; i < cacheEntry.getChunks().size(); i++) {
                try {
                    insertString(getLength(), cacheEntry.getChunks().get(i), cacheEntry.getAttributes().get(i));
                } catch (BadLocationException e) {
                }
            }
        }
    }

    /**
     * Replaces known tokens with the given {@code TokenExchanger} and returns the new {@code String} based source.
     * Should be overridden by inheriting classes to support custom {@code StringToken}s.
     * 
     * @param exchanger
     *            used {@code TokenExchanger}
     * @return {@code String} source containing replaced tokens
     */
    @Override
    public abstract String replaceTokens(TokenExchanger exchanger);

    /**
     * Uses the {@code TokenExchanger} to replace known formatting tokens to the corresponding {@code String} based
     * values that can be obtained from the {@code TokenExchanger}, and returns the new {@code String} based source.
     * 
     * @param exchanger
     *            used {@code TokenExchanger}
     * @param lexer
     *            used {@code TeXLexer}
     * @return {@code String} source containing replaced tokens
     */
    protected static String replaceTokens(TokenExchanger exchanger, TeXLexer lexer) {
        // Drains the lexer, writing each token as the exchanger's replacement; an empty input
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        while (lexer.hasNext()) {
            StringToken token = lexer.nextToken();
            sb.append(exchanger.exchangeToken(token));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return source;
    }

    @Override
    public boolean isFormatted() {
        // Stripping with an EmptyTokenExchanger removes formatting tokens, so any difference from
        // source means some were present.
        String withoutFormation = getDeFormattedContent();
        return !withoutFormation.equals(source);
    }

    @Override
    public boolean isDefaultEscaped() {
        // Matches when the stripped text equals source with every backslash removed.
        String withoutFormation = getDeFormattedContent();
        return withoutFormation.equals(source.replace("\\", ""));
    }

    @Override
    public String getDeFormattedContent() {
        return replaceTokens(new EmptyTokenExchanger());
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AbstractTeXDocument) {
            AbstractTeXDocument otherDoc = (AbstractTeXDocument) other;

            // Two documents are equal when their lengths and text match and each character has
            // equal attributes.
            if (getLength() != otherDoc.getLength()) {
                return false;
            }
            try {
                if (!getText(0, getLength()).equals(otherDoc.getText(0, otherDoc.getLength()))) {
                    return false;
                }
            } catch (BadLocationException e) {
                return false;
            }

            for (int i = 0; i < getLength(); i++) {
                Element characterElement = getCharacterElement(i);
                AttributeSet attributes = characterElement.getAttributes();
                Element othercharacterElement = otherDoc.getCharacterElement(i);
                AttributeSet othercharacterElementAttributes = othercharacterElement.getAttributes();

                if (!attributes.isEqual(othercharacterElementAttributes)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash comes from the current text, which equals also compares.
        try {
            return getText(0, getLength()).hashCode();
        } catch (BadLocationException e) {
            // Falls back to the length, which documents that compare equal also share.
            return getLength();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Each edit rebuilds source from the document's current content.
        updateSource();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateSource();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateSource();
    }

    /**
     * ElementIterator visits elements depth first, and only leaf runs named content hold text. For
     * example, a plain run "CO" followed by a bold run "2" gives "CO", the bold token, block open,
     * "2", block close; a following plain "x" is preceded by the normal token because the run
     * before it was styled.
     */
    private void updateSource() {
        StringBuffer sb = new StringBuffer();

        ElementIterator documentIterator = new ElementIterator(this);
        Element element = documentIterator.first();

        boolean isStyled = false;
        while (element != null) {
            if (element.getName().equals("content")) {
                String elementText;
                try {
                    elementText = getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
                } catch (BadLocationException e1) {
                    // A read failure abandons the rebuild and restores the original source rather
                    // than keeping partial text.
                    e1.printStackTrace();
                    source = originalSource;
                    return;
                }

                // Runs that are only whitespace are copied as they are without changing isStyled,
                // so they never emit a normal-text token.
                if (elementText.trim().isEmpty()) {
                    sb.append(elementText);
                    element = documentIterator.next();
                    continue;
                }

                // Remembers the last non-whitespace run so the normal token is emitted only on a
                // change from styled to plain.
                boolean isPrevStyled = isStyled;
                isStyled = false;

                AttributeSet attr = element.getAttributes();

                // One run can emit several tokens, always in the order bold, italic, underline,
                // subscript, superscript.
                if (StyleConstants.isBold(attr)) {
                    sb.append(tokenExchanger.getBoldTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isItalic(attr)) {
                    sb.append(tokenExchanger.getItalicTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isUnderline(attr)) {
                    sb.append(tokenExchanger.getUnderlineTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSubscript(attr)) {
                    sb.append(tokenExchanger.getSubTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSuperscript(attr)) {
                    sb.append(tokenExchanger.getSuperTextToken());
                    isStyled = true;
                }

                if (!isStyled && isPrevStyled) {
                    sb.append(tokenExchanger.getNormalTextToken());
                }

                // Each digit, plus and minus gets its own backslash, so plain "H2O" is written
                // "H\2O" and "12" becomes "\1\2"; styled runs keep them bare unless auto
                // formatting is off.
                if (!isStyled || !autoFormatting) {
                    elementText = elementText.replaceAll("([0-9]|\\+|-)", "\\\\$1");
                }

                if (isStyled) {
                    sb.append(tokenExchanger.getBlockOpenToken());
                }
                sb.append(elementText);
                if (isStyled) {
                    sb.append(tokenExchanger.getBlockCloseToken());
                }
            }
            element = documentIterator.next();
        }

        // trim drops the newline a Swing document always keeps at its end, along with leading or
        // trailing whitespace runs.
        source = sb.toString().trim();
    }

    /**
     * Least-recently-used cache: keys holds access order with the oldest at the head, and put
     * evicts the head once the map exceeds MAX_SIZE, so with distinct keys it holds at most 101
     * entries.
     */
    private static class ParsedCache {

        private static final int MAX_SIZE = 100;
        
        private LinkedList<String> keys = new LinkedList<>();
        private Map<String, ParsedCacheEntry> cache = new HashMap<>();
        
        public synchronized void put(String key, ParsedCacheEntry value) {
            if (cache.size() > MAX_SIZE) {
                cache.remove(keys.peek());
                keys.removeFirst();
            }
            keys.add(key);
            cache.put(key, value);
        }
    
        public synchronized void remove(String key) {
            keys.remove(key);
            cache.remove(key);
        }
    
        /**
         * Moving the key to the tail marks it most recently used, so it is evicted last.
         */
        public synchronized ParsedCacheEntry get(String key) {
            keys.remove(key);
            keys.add(key);
            return cache.get(key);
        }
    
        public synchronized boolean contains(String key) {
            // Both structures must hold the key; remove and the eviction in put drop it from both
            // together.
            return cache.containsKey(key) && keys.contains(key);
        }
        
    }
    
    /**
     * Parallel lists: put appends to both, so index i of chunks pairs with index i of attributes.
     */
    private static class ParsedCacheEntry {
        private List<String> chunks = new LinkedList<>();
        private List<AttributeSet> attributes = new LinkedList<>();
        
        public void put(String chunk, AttributeSet attr) {
            chunks.add(chunk);
            attributes.add(attr);
        }
        
        public List<String> getChunks() {
            return chunks;
        }
        
        public List<AttributeSet> getAttributes() {
            return attributes;
        }
    }

    @Override
    public void disableAutoFormatting() {
        // With the flag off, updateSource also escapes digits and signs inside styled runs. The
        // original source's cache entry is dropped and a parser is fetched again from getParser
        // rather than reusing the field.
        autoFormatting = false;
        source = originalSource;
        CACHE.remove(originalSource);
        parse(getParser());
    }

    @Override
    public void enableAutoFormatting() {
        // Mirrors disableAutoFormatting with the flag set back on.
        autoFormatting = true;
        source = originalSource;
        CACHE.remove(originalSource);
        parse(getParser());
    }
    
    public static String escape(String s) {
        // Unlike updateSource, a whole digit run gets one backslash: "CO2-" becomes "CO\2\-" and
        // "12" becomes "\12".
        return s.replaceAll("([0-9]+|\\-|\\+)", "\\\\$1");
    }

}
