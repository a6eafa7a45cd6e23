/*
 * Models a rectangular drawing object that holds a rich text document together with its editing
 * state: the cursor offset, a two-ended selection, the attributes for the next typed text, the
 * alignment and a font scale. Typing, deleting and cursor moves are handed to MTextBoxModule,
 * which calls back into this object. Layout goes through MTextBoxSizer, and the wrapped lines are
 * rebuilt with clearLines followed by addLine for each portion in text order; addLine turns
 * character offsets into row and column values as it goes. All text state is transient and is
 * written and read by the private writeObject and readObject methods in a versioned byte layout.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;

/**
 * Geometry and points come from MRectangle; everything added here is text, layout and editing
 * state, and only the fields named in writeObject reach a stream.
 */
@PublicAPI
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = -7272723232157967384L;

    /**
     * Font scaling factor that corresponds to unscaled fonts.
     */
    public static final int FONT_DEFAULT_SCALE = 10;

    /**
     * Horizontal codes go in the low two bits of the alignment byte written by writeObject, and
     * getAttribute and setAttribute map them to LEFT, CENTER and RIGHT.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    
    /**
     * Vertical codes use the same numbers as the horizontal ones, and ALIGN_CENTER (1) is the
     * value that getAttribute and setAttribute use for vertical centering.
     */
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 2;

    /**
     * Holds the characters and their attributed sections; the copy constructor and clone copy it
     * with new MTextDocument, and setDocument replaces it outright.
     */
    private transient MTextDocument text;
    /**
     * Multiplies font sizes, so FONT_DEFAULT_SCALE (10) means unscaled; transform multiplies it by
     * the transform's scale.
     */
    private transient double fontScale;
    private transient int horizontalAlignment;
    private transient int verticalAlignment;
    
    /**
     * ToDo:replace these 2 by a single pos, and
     * provide add and next cursor pos functions
     */
    transient int cursorRow;
    /**
     * The cursor row above and this column are worked out from cursorPosition by addLine and
     * setRowAndColumn0, so they hold only after a wrapping pass.
     */
    transient int cursorColumn;

    /**
     * Character offset of the cursor, from 0 up to text.length(); setCursorPos0 keeps
     * textAttributesAtCursor in step with it.
     */
    transient int cursorPosition;
    /**
     * Attributes used for the next text typed when nothing is selected; null when the cursor lies
     * outside the text or the document is empty.
     */
    private transient MTextAttributes textAttributesAtCursor;

    /**
     * The anchor and the moving end of the selection, in either order; getSelectionStartPos and
     * getSelectionEndPos order them, and equal values mean no selection.
     */
    private transient int selectionStartPosition;
    private transient int selectionEndPosition;

    /**
     * The wrapped text.
     */
    private transient List<MTextDocument.Portion> wrappedLines;

    /**
     * ToDo:replace these 2 by a single pos
     */
    private transient int selectionStartRow;
    /**
     * As with the cursor, the selection rows and columns come from the wrapping pass, not from the
     * offsets directly.
     */
    private transient int selectionStartColumn;
    
    private transient int selectionEndRow;
    private transient int selectionEndColumn;
    
    /**
     * Laid-out size, stored through its setters; neither the copy constructor nor writeObject
     * derives it.
     */
    transient double currentHeight;
    transient double currentWidth;
    
    /**
     * The current default font metrics.
     */
    transient FontMetrics currentDefaultFontMetrics;

    /**
     * True if the height should be resized automatically after changing the point.
     */
    transient boolean autoHeight;

    
    /**
     * setPoints clears minimumHeightSet but leaves this value in place.
     */
    private transient double minimumHeight;
    private transient boolean minimumHeightSet;

    /**
     * True if the size should be resized automatically after changing the text.
     */
    private transient boolean autoSize;

    // V2 key board interaction
    private ActionMap actionMap = null;



    /**
     * Starts with an empty document, unscaled font, left and top alignment, the cursor and both
     * selection ends at 0, and no wrapped lines; autoSize is false and textAttributesAtCursor is
     * null.
     */
    public MTextBox() {
        text = new MTextDocument();

        fontScale = (double)FONT_DEFAULT_SCALE;
        horizontalAlignment = ALIGN_LEFT;
        verticalAlignment = ALIGN_TOP;

        cursorPosition = 0;
        cursorRow = 0;
        cursorColumn = 0;

        selectionStartPosition = 0;
        selectionStartRow = 0;
        selectionStartColumn = 0;

        selectionEndPosition = 0;
        selectionEndRow = 0;
        selectionEndColumn = 0;

        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }

    /**
     * Copies the superclass state, then builds a separate document so that edits to one box do not
     * reach the other.
     */
    protected MTextBox(MTextBox t) {
        super(t);
        text = new MTextDocument(t.text);
        autoSize = t.autoSize;
        fontScale = t.fontScale;
        horizontalAlignment = t.horizontalAlignment;
        verticalAlignment = t.verticalAlignment;
        cursorRow = t.cursorRow;
        cursorColumn = t.cursorColumn;
        // Must follow the copy of text, because setCursorPos0 reads the sections of the new
        // document to rebuild the attributes at the cursor.
        setCursorPos0(t.cursorPosition);
        selectionStartPosition = t.selectionStartPosition;
        selectionStartRow = t.selectionStartRow;
        selectionStartColumn = t.selectionStartColumn;

        selectionEndPosition = t.selectionEndPosition;
        selectionEndRow = t.selectionEndRow;
        selectionEndColumn = t.selectionEndColumn;
        // The list is new, so adding or clearing lines in one box leaves the other alone, but the
        // Portion objects in it are the same references.
        wrappedLines = new ArrayList<MTextDocument.Portion>(t.wrappedLines.size());
        wrappedLines.addAll(t.wrappedLines);
        currentHeight = t.currentHeight;
        currentWidth = t.currentWidth;
    }

    @Override
    public MTextBox clone() {
        // super.clone gives a shallow copy, so numbers and flags carry over as they are and only
        // the document, the cursor attributes and the line list are rebuilt below.
        MTextBox clone = (MTextBox) super.clone();

        clone.text = new MTextDocument(text);
        clone.setCursorPos0(cursorPosition);
        clone.wrappedLines = new ArrayList<MTextDocument.Portion>(wrappedLines.size());
        clone.wrappedLines.addAll(wrappedLines);
        clone.setCurrentHeight(currentHeight);
        clone.setCurrentWidth(currentWidth);
        return clone;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public void setActionMap(ActionMap map) {
        actionMap = map;
    }

    /**
     * @return the document that stores the text box contents.
     */
    public MTextDocument getTextDocument() {
        return text;
    }

    /**
     * Returns the plain text that this text box contains.
     */
    public String getText() {
        return text.getPlainText();
    }

    /**
     * Modifies the text that this text box contains.
     * This results in a text document with only one section whose attributes are the default.
     */
    public void setText(String s) {
        text.setPlainText(s);
    }

    /**
     * Sets the document that stores the text box contents.
     */
    public void setDocument(MTextDocument d) {
        // Swaps the reference only; the cursor, the selection, the cursor attributes and the
        // wrapped lines are left as they were.
        text = d;
    }

    /**
     * Do not use this method, always return true.
     * For backward compatibility only.
     * Note that this method does not tell anything about any GUI this might be displayed
     * in context of.
     * @return always true.
     */
    public boolean isEditable() {
        return true;
    }

    /**
     * @return the font of all plain text in this text box.
     */
    public final MFont getBaseFont() {
        return text.getDefaultFont();
    }

    /**
     * @return the font family of all plain text in this text box.
     */
    public final String getBaseFontFamily() {
        return getBaseFont().getFamily();
    }

    /**
     * The default font is replaced by a new MFont that keeps the current style and size;
     * setBaseFontStyle does the same but keeps the family and size.
     */
    public final void setBaseFontFamily(String name) {
        MFont f = text.getDefaultFont();

        text.setDefaultFont(new MFont(name, f.getStyle(), f.getSizeDouble()));
    }

    /**
     * @return the font style of all plain text in this text box.
     */
    public final int getBaseFontStyle() {
        return getBaseFont().getStyle();
    }

    public final void setBaseFontStyle(int style) {
        MFont f = text.getDefaultFont();

        text.setDefaultFont(new MFont(f.getFamily(), style, f.getSizeDouble()));
    }

    public final double getFontScale() {
        return fontScale;
    }

    public final void setFontScale(double scale) {
        this.fontScale = scale;
    }

    public final int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Any int is stored; getAttribute reports any value other than ALIGN_RIGHT or ALIGN_CENTER as
     * LEFT, and the vertical setter behaves the same way with TOP.
     */
    public final void setHorizontalAlignment(int align) {
        horizontalAlignment = align;
    }

    public final int getVerticalAlignment() {
        return verticalAlignment;
    }

    public final void setVerticalAlignment(int align) {
        verticalAlignment = align;
    }

    /**
     * @return current lines count
     */
    public int getLineCount() {
        // Zero until a wrapping pass adds lines, and back to zero after clearLines or readObject.
        return wrappedLines.size();
    }

    /**
     * Returns the i-th current line as a Portion.
     */
    public MTextDocument.Portion getLine(int i) {
        return wrappedLines.get(i);
    }

    /**
     * Clears the current lines.
     * NOTE: This is not a public API.
     */
    public void clearLines() {
        wrappedLines.clear();
    }

    /**
     * Start offset of the i-th wrapped line; an i outside 0 to getLineCount() minus 1 throws from
     * List.get.
     */
    int getLinePosition(int i) {
        return getLine(i).getStartPos();
    }

    public void setAutoSize(boolean v) {
        autoSize = v;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    @Override
    public boolean isEmpty() {
        // Counts characters only, so a document whose sections hold no text counts as empty.
        return text.getPlainText().length() == 0;
    }

    /**
     * True when the section count is anything other than one, or when the one section has
     * non-default attributes; text given through setText yields one default section and so false.
     */
    public boolean hasRichText() {
        return text.getSectionCount() != 1 ||
                !text.getSection(0).getAttributes().isDefault();
    }

    /**
     * The "text" key is not listed here, because addCdataAttributeKeys reports it instead.
     */
    @Override
    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("fontScale");
        l.add("halign");
        l.add("valign");
        l.add("autoSize");
    }

    @Override
    public void addCdataAttributeKeys(List<String> l) {
        l.add("text");
    }

    /**
     * The superclass is asked first, so a name that it answers with a non-null value never reaches
     * the local keys; names match without regard to case, and an unknown name gives null.
     */
    @Override
    public String getAttribute(String s) {
        String v = super.getAttribute(s);

        if (v != null) {
            return v;
        }
        if (s.equalsIgnoreCase("text")) {
            return text.toString();
        }
        if (s.equalsIgnoreCase("fontScale")) {
            return String.valueOf(fontScale);
        }
        if (s.equalsIgnoreCase("halign")) {
            int align = horizontalAlignment;

            return align == ALIGN_RIGHT ? "RIGHT" : (
                    align == ALIGN_CENTER ? "CENTER" : "LEFT");
        }
        if (s.equalsIgnoreCase("valign")) {
            int align = verticalAlignment;

            return align == ALIGN_BOTTOM ? "BOTTOM" : (
                    align == ALIGN_CENTER ? "CENTER" : "TOP");
        }
        if (s.equalsIgnoreCase("autoSize")) {
            return String.valueOf(autoSize);
        }
        return null;
    }

    /**
     * "fontSizeCorrection" is accepted and passed to the document even though neither key list
     * names it. Double.valueOf throws NumberFormatException on bad numbers, Boolean.valueOf gives
     * false for anything but "true" in any case, and a bad alignment throws
     * IllegalArgumentException before the field changes.
     */
    @Override
    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("fontSizeCorrection")) {
            text.setFontSizeCorrection(Double.valueOf(v));
        } else if (s.equalsIgnoreCase("text")) {
            text.readFromString(v);
        } else if (s.equalsIgnoreCase("fontScale")) {
            fontScale = Double.valueOf(v);
        } else if (s.equalsIgnoreCase("halign")) {
            if (v.equalsIgnoreCase("RIGHT")) {
                horizontalAlignment = ALIGN_RIGHT;
            } else if (v.equalsIgnoreCase("CENTER")) {
                horizontalAlignment = ALIGN_CENTER;
            } else if (v.equalsIgnoreCase("LEFT")) {
                horizontalAlignment = ALIGN_LEFT;
            } else {
                throw new IllegalArgumentException("invalid horizontal alignment "+v);
            }
        } else if (s.equalsIgnoreCase("valign")) {
            if (v.equalsIgnoreCase("BOTTOM")) {
                verticalAlignment = ALIGN_BOTTOM;
            } else if (v.equalsIgnoreCase("CENTER")) {
                verticalAlignment = ALIGN_CENTER;
            } else if (v.equalsIgnoreCase("TOP")) {
                verticalAlignment = ALIGN_TOP;
            } else {
                throw new IllegalArgumentException("invalid vertical alignment "+v);
            }
        } else if (s.equalsIgnoreCase("autoSize")) {
            autoSize = Boolean.valueOf(v);
        } else {
            super.setAttribute(s, v);
        }
    }

    public boolean hasSelection() {
        return selectionEndPosition != selectionStartPosition;
    }

    /**
     * Returns the selected string.
     * NOTE: This is not a public API.
     * @return the selected string, null if no selection.
     */
    public String getSelectedString() {
        if (hasSelection()) {
            // The ends are ordered first, so an anchor at 7 with the moving end at 3 yields
            // substring(3, 7), four characters.
            return text.substring(getSelectionStartPos(), getSelectionEndPos());
        }
        return null;
    }

    /**
     * Returns the selected part of the document.
     * NOTE: This is not a public API.
     * @return the selected part of the document, null if no selection.
     */
    public MTextDocument getSelectedDocument() {
        if (!hasSelection()) {
            return null;
        }
        // The second argument is the ordered end minus one; a selection from 3 to 7 passes 3 and
        // 6.
        return text.getSubDocument(getSelectionStartPos(), getSelectionEndPos() - 1);
    }

    /**
     * V2 edit interaction
     */
    public void deleteCharBackward() {
        MTextBoxModule.deleteCharBackwards(this);
    }

    /**
     * V2 edit interaction
     */
    public void deleteChar() {
        MTextBoxModule.deleteChar(this);
    }

    /**
     * V2 edit interaction
     */
    public void addChar(char c) {
        addString(String.valueOf(c));
    }

    /**
     * V2 edit interaction
     */
    public void addString(String s) {
        // After the insert, existing cursor attributes are replaced by their createNext() result
        // so that typing carries on from them; null attributes stay null.
        MTextBoxModule.addString(this, s);
        if (textAttributesAtCursor != null) {
            textAttributesAtCursor = textAttributesAtCursor.createNext();
        }
    }

    /**
     * V2 paste interaction
     */
    public void insertDocument(MTextDocument document) {
        MTextBoxModule.insertDocument(this, document);
        if (textAttributesAtCursor != null) {
            textAttributesAtCursor = textAttributesAtCursor.createNext();
        }
    }

    public int getCursorPos() {
        return cursorPosition;
    }

    /**
     * With select set, the old cursor becomes the anchor when nothing is selected yet, and i
     * becomes the moving end: from cursor 5, moving to 8 selects 5 to 8, and a later move to 2
     * selects 2 to 5. Without select, unselectContents sets both ends to 0. Moving back to the
     * anchor leaves the ends equal, so the next selecting move anchors afresh at the cursor.
     */
    public void setCursorPos(int i, boolean select) {
        if (select) {
            if (!hasSelection()) {
                selectionStartPosition = cursorPosition;
            }
            selectionEndPosition = i;
        } else {
            unselectContents();
        }
        setCursorPos0(i);
    }

    /**
     * Walks back from the section holding the character before the selection or cursor and returns
     * the first section whose absolute sub level is below the current one. The current level comes
     * from the selection's range attributes, or from the cursor attributes with the section's own
     * attributes as fallback. It gives -1 at offset 0, when the current level is 0 (nothing is
     * below 0), or when no earlier section qualifies.
     */
    public final int getPreviousNormalTextSectionIndex() {
        int k0 = -1;
        int subl = 0;

        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();

            // A selection that starts at 0 has no character before it, so k0 stays -1 and the loop
            // below does not run.
            if (selstart > 0) {
                MTextAttributes attr = text.getAttributes(selstart, selend - selstart, 0);
                k0 = text.getSectionIndexOfCharAt(selstart - 1);
                subl = attr.getSubLevel();
            }
        } else if (cursorPosition > 0) {
            k0 = text.getSectionIndexOfCharAt(cursorPosition - 1);
            MTextAttributes attr =  textAttributesAtCursor;
            if (attr == null) {
                attr = text.getSection(k0).getAttributes();
            }
            subl = attr.getSubLevel();
        }
        // Absolute values mean that sub levels of 1 and -1 are treated alike.
        int abssubl = Math.abs(subl);
        for (int k = k0; k >= 0; k--) {
            MTextAttributes attr = text.getSection(k).getAttributes();
            if (Math.abs(attr.getSubLevel()) < abssubl) {
                return k;
            }
        }
        return -1;
    }

    /**
     * With a selection, this gives the sub level of the section holding the first selected
     * character; otherwise it uses the cursor attributes only when bit 1 of their set mask is on,
     * and gives 0 in any other case.
     */
    public final int getCurrentSubLevel() {
        MTextAttributes attr = getCurrentTextAttributes(0);

        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int k = text.getSectionIndexOfCharAt(selstart);
            MTextDocument.Section sec = text.getSection(k);

            return sec.getAttributes().getSubLevel();
        }
        // bit 1: sublevel is set
        if (attr != null && (attr.getSet() & 1) != 0) {
            return attr.getSubLevel();
        }
        return 0;
    }

    public final int getCurrentScriptCount(int subl) {
        return text.getScriptCount(getCursorPos(), subl);
    }

    /**
     * With a selection, the document merges the attributes over the range using the set0 mask;
     * otherwise the cursor attributes are returned, adjusted by getCompatibleAttributes when set0
     * is non-zero, and may be null.
     */
    public final MTextAttributes getCurrentTextAttributes(int set0) {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            MTextAttributes attr = text.getAttributes(selstart, selend - selstart, set0);

            return attr;
        }
        MTextAttributes attr = textAttributesAtCursor;

        if (set0 != 0 && attr != null) {
            attr = attr.getCompatibleAttributes(attr, text.getDefaultFont(), text, set0);
        }
        return attr;
    }

    public final MTextAttributes getTextAttributesAtCursor() {
        return textAttributesAtCursor;
    }

    /**
     * A selection gets the attributes written into the document; without one, the document is
     * untouched and only the cursor attributes change, taken as they are when none exist or merged
     * with createCompatible when some do.
     */
    public void setCurrentTextAttributes(MTextAttributes attr) {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();

            text.setAttributes(selstart, selend - selstart, attr);
        } else {
            MTextAttributes orig =  textAttributesAtCursor;

            if (orig == null) {
                textAttributesAtCursor = attr;
            } else {
                textAttributesAtCursor = orig.createCompatible(attr, null, text.getDefaultFont(), text);
            }
        }
    }

    /**
     * Null cursor attributes count as the default font; isCurrentFontRegular treats null as
     * regular in the same way.
     */
    public final boolean isCurrentFontDefault() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontDefaultInRange(selstart, selend - selstart);
        }
        MTextAttributes attr =  textAttributesAtCursor;

        return attr == null || attr.isFontDefault(text.getDefaultFont());
    }

    public final boolean isCurrentFontRegular() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontRegularInRange(selstart, selend - selstart);
        }
        MTextAttributes attr =  textAttributesAtCursor;

        return attr == null || attr.isFontRegular();
    }

    /**
     * For a selection, the foreground is returned only when bit 2 of the range's set mask is on;
     * for the cursor it is returned without that check, and null means no colour could be found.
     */
    public final Color getCurrentForeground() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            MTextAttributes attr = text.getAttributes(selstart, selend - selstart, 0);

            // bit 2: foreground is set
            if (attr != null && (attr.getSet() & 2) != 0) {
                return attr.getForeground();
            }
        } else {
            MTextAttributes attr = textAttributesAtCursor;

            if (attr != null) {
                return attr.getForeground();
            }
        }
        return null;
    }

    /**
     * Builds attributes with set mask 2, keeping the current sub level, base font, scale and dx;
     * dy is kept only for a selection and is 0 for the cursor. With no current attributes it uses
     * sub level 0, no font, scale 1 and zero offsets.
     */
    public final void setCurrentForeground(Color c) {
        MTextAttributes attr = getCurrentTextAttributes(0);

        if (attr != null) {
            double dy = hasSelection() ? attr.getDy() : 0;

            attr = new MTextAttributes(2, attr.getSubLevel(), c, attr.getBaseFont(), attr.getScale(),
                                          attr.getDx(), dy);
        } else {
            attr = new MTextAttributes(2, 0, c, null, 1, 0, 0);
        }
        setCurrentTextAttributes(attr);
    }

    /**
     * Works like setCurrentForeground, but sets the font and uses the caller's setflags as the
     * mask.
     */
    public final void setCurrentFont(MFont ft, int setflags) {
        MTextAttributes attr = getCurrentTextAttributes(0);

        if (attr != null) {
            double dy = hasSelection() ? attr.getDy() : 0;

            attr = new MTextAttributes(setflags, attr.getSubLevel(), attr.getForeground(), ft, attr.getScale(),
                                          attr.getDx(), dy);
        } else {
            attr = new MTextAttributes(setflags, 0, null, ft, 1, 0, 0);
        }
        setCurrentTextAttributes(attr);
    }

    /**
     * Picks the attributes for typing at i from the text to the left. Inside the text, if the
     * section holding i starts exactly at i and is not the first, the previous section is used
     * instead, and createNext() is applied when the chosen section starts before i. With sections
     * at 0 and 5, i = 5 uses createNext() of section 0, while i = 0 uses section 0's attributes
     * unchanged.
     */
    void setCursorPos0(int i) {
        cursorPosition = i;

        if (i >= 0 && i < text.length()) {
            int k = text.getSectionIndexOfCharAt(i);
        	MTextDocument.Section sec = text.getSection(k);

            if (sec.getPosition() == i && k > 0) {
                sec = text.getSection(--k);
            }
            MTextAttributes attr = sec.getAttributes();        		

            if (sec.getPosition() < i) {
                attr = attr.createNext();
            }
            textAttributesAtCursor = attr;
        } else if (i == text.length() && text.length() != 0) {
            MTextDocument.Section sec = text.getSection(text.getSectionCount() - 1);
            MTextAttributes attr = sec.getAttributes();

            if (sec.getPosition() < i) {
                attr = attr.createNext();
            }
            textAttributesAtCursor = attr;
        } else {
            textAttributesAtCursor = null;
        }
    }

    public void cursorUp(boolean select) {
        MTextBoxModule.cursorUp(this, select);
    }

    public void cursorDown(boolean select) {
        MTextBoxModule.cursorDown(this, select);
    }

    public void cursorRight(boolean select) {
        MTextBoxModule.cursorRight(this, select);
    }

    public void cursorLeft(boolean select) {
        MTextBoxModule.cursorLeft(this, select);
    }

    public void cursorToRowStart(boolean select) {
        MTextBoxModule.cursowToRowStart(this, select);
    }

    public void cursorToRowEnd(boolean select) {
        MTextBoxModule.cursowToRowEnd(this, select);
    }

    /**
     * Returns the smaller of the two ends and getSelectionEndPos the larger, so callers need not
     * know which end moved.
     */
    public int getSelectionStartPos() {
        return selectionStartPosition < selectionEndPosition ? selectionStartPosition : selectionEndPosition;
    }

    public int getSelectionEndPos() {
        return selectionStartPosition < selectionEndPosition ? selectionEndPosition : selectionStartPosition;
    }

    public int getSelectionStartRow() {
        return selectionStartRow;
    }

    public int getSelectionEndRow() {
        return selectionEndRow;
    }

    public int getSelectionStartColumn() {
        return selectionStartColumn;
    }

    public int getSelectionEndColumn() {
        return selectionEndColumn;
    }

    /**
     * Only the row changes; the column and the character offset are left as they are.
     */
    public void setCursorRow(int i) {
        cursorRow = i;
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    public void setCurrentWidth(double w) {
  			currentWidth = w;
    }

    public double getCurrentWidth() {
        return currentWidth;
    }

    public void setCurrentHeight(double h) {
  		currentHeight = h;
    }
    
    public double getCurrentHeight() {
        return currentHeight;
    }

    public void setAutoHeight(boolean v) {
        autoHeight = v;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setMinimumHeight(double h) {
        minimumHeight = h;
    }

    public double getMinimumHeight() {
        return minimumHeight;
    }

    public void setMinimumHeightSet(boolean v) {
        minimumHeightSet = v;
    }

    public boolean isMinimumHeightSet() {
        return minimumHeightSet;
    }

    public void setCurrentDefaultFontMetrics(FontMetrics fm) {
        currentDefaultFontMetrics = fm;
    }

    public FontMetrics getCurrentDefaultFontMetrics() {
        return currentDefaultFontMetrics;
    }

    /**
     * Resets the minimum height flag.
     */
    @Override
    public void setPoints(MPoint[] p) {
        super.setPoints(p);
        minimumHeightSet = false;
    }

    /**
     * @return always true.
     */
    @Override
    public boolean hasColor() {
        return true;
    }

    /**
     * @return always true.
     */
    @Override
    public boolean hasBackground() {
        return true;
    }

    /**
     * @return always true.
     */
    @Override
    public boolean hasFace() {
        return true;
    }

    /**
     * Transforms the non-point object parameters according to the transformation.
     * NOTE: This is not a public API.
     * @param t the transformation.
     * @param opts transformation flags, see MGeometryObject.
     * @param trot rotation transformation passed to the superclass.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        // The superclass transforms the points first; only the font scale is handled here.
        super.transform(t, opts, trot);

        // scale the font size
        double c = t.getScale();

        fontScale *= c;

        // A scale within 1e-12 of a multiple of 0.5 snaps to it: 10 times 1.1 gives
        // 11.000000000000002, twice that differs from 22 by about 4e-15, so the scale becomes
        // 11.0, while 10.3 stays 10.3.
        if (Math.abs(Math.round(2 * fontScale) - (2 * fontScale)) < 1e-12) {
            // snap to the nearest half if already very close to it
            fontScale = 0.5 * Math.round(2 * fontScale);
        }
    }

    // TODO: call this method from MTextView.computeWrappedLines
    public void wrapTextAndSetActualPoints(CTransform3D transform, double scale) {
        // A new sizer is made on each call, so no sizing state is kept between calls.
        MTextBoxSizer textBoxSizer = new MTextBoxSizer(this, transform, scale);

        textBoxSizer.resizeAndWrap();
    }

    @Override
    public void setSelected(boolean v) {
        super.setSelected(v);
    }

    /**
     * Both ends go to 0, so hasSelection becomes false; the cursor offset and the stored rows and
     * columns are not touched.
     */
    @Override
    public void unselectContents() {
        super.unselectContents();

        // selection is stored by cursors and selection cursors
        selectionStartPosition = 0;
        selectionEndPosition = 0;
    }

    /**
     * This method sets the cursorRow, selectionStartRow, selectionEndRow if the i-th position is a cursorPosition/
     * selectionStartPosition/selectionEndPosition.
     */
    public void setRowAndColumn0(int i) {
        // The row is the current line count, one past the last line added, with column 0, for
        // whichever of the cursor and the two ordered selection ends equals i.
        int numlines = getLineCount();

        if (cursorPosition == i) {
            cursorRow = numlines;
            cursorColumn = 0;
        }
        if (getSelectionStartPos() == i) {
            selectionStartRow = numlines;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == i) {
            selectionEndRow = numlines;
            selectionEndColumn = 0;
        }
    }

    /**
     * This method adds the portion 's' as a new current line. It also recalculates the row and column
     * of the cursorPosition and the selection, if any of these is inside 's'.
     */
    public void addLine(MTextDocument.Portion s) {
        // The row is the line count before this portion is added, and the column is the offset
        // from the portion's start, checked against an inclusive range up to getEndPos. When the
        // column equals the length and the portion ends in a newline, the position moves to column
        // 0 of the next row: for "ab\n" starting at 10, column 3 becomes row plus one, column 0.
        // An offset that matches two neighbouring portions ends up with the later one's values.
        int i0 = s.getStartPos();
        int numlines = getLineCount();

        if (cursorPosition >= i0 && cursorPosition <= s.getEndPos()) {
            cursorRow = numlines;
            cursorColumn = cursorPosition - i0;

            if (cursorColumn == s.length() && s.endsWith('\n')) {
                cursorColumn = 0;
                cursorRow++;
            }
        }
        if (getSelectionStartPos() >= i0 && getSelectionStartPos() <= s.getEndPos()) {
            selectionStartRow = numlines;
            selectionStartColumn = getSelectionStartPos() - i0;

            if (selectionStartColumn == s.length() && s.endsWith('\n')) {
                selectionStartColumn = 0;
                selectionStartRow++;
            }
        }
        if (getSelectionEndPos() >= i0 && getSelectionEndPos() <= s.getEndPos()) {
            selectionEndRow = numlines;
            selectionEndColumn = getSelectionEndPos() - i0;

            if (selectionEndColumn == s.length() && s.endsWith('\n')) {
                selectionEndColumn = 0;
                selectionEndRow++;
            }
        }
        // The add comes last because the rows above use the count from before it.
        wrappedLines.add(s);
    }

    /**
     * Determines the character position in this text for the given point.
     * @return the character index.
     * @deprecated use the other variant here instead! 
     */
    @Deprecated
    public int determinePosition(DPoint3 p, boolean allowExternalPoints) {
        // Passes a null Graphics to the other variant.
        return determinePosition(null, p, allowExternalPoints);
    }
    
    /**
     * Determines the character position in this text for the given point.
     * @return the character index.
     */
    public int determinePosition(Graphics g, DPoint3 p, boolean allowExternalPoints) {
        return MTextBoxModule.determinePosition(g, this, p, allowExternalPoints);
    }

    public String getPreBreakingChars() {
            return "";
    }

    public String getBreakingChars() {
        return " \t";
    }

    /**
     * Layout for format version 3: a version byte, the document's external form, fontScale as a
     * double, one alignment byte, the cursor and both selection ends as ints, then a flags int.
     * readObject must read in exactly this order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte FORMATVERSION = 3;

        oos.writeByte(FORMATVERSION);
        text.writeExternal(oos);
        oos.writeDouble(fontScale);

        // Horizontal in bits 0 and 1, vertical in bits 2 and 3: centre and bottom give 1 | 2 << 2
        // = 9.
        int align = horizontalAlignment | verticalAlignment << 2;

        oos.writeByte((byte) align);
        oos.writeInt(cursorPosition);
        oos.writeInt(selectionStartPosition);
        oos.writeInt(selectionEndPosition);

        int f = 0;

        // Bit 0 of the flags int is autoSize; no other bit is written.
        if (autoSize) {
            f |= 1;
        }
        oos.writeInt(f);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();

        // Streams newer than format 3 are refused rather than read in a layout this code does not
        // know.
        if (version > 3) {
            throw new IOException("Cannot deserialize text object with future version ("+version+")");
        }
        text = new MTextDocument();
        text.readExternal(ois);
        // Version 0 streams hold no scale, so fontScale is not read for them.
        if (version > 0) {
            fontScale = ois.readDouble();
        }

        if (version > 2) {
            byte align =  ois.readByte();

            // Masking with 3 undoes the packing: 9 gives horizontal 1 and vertical 2; streams
            // before version 3 get left and top.
            horizontalAlignment = align & 3;
            verticalAlignment = (align >> 2) & 3;
        } else {
            horizontalAlignment = 0;
            verticalAlignment = 0;
        }
        cursorPosition = ois.readInt();
        selectionStartPosition = ois.readInt();
        selectionEndPosition = ois.readInt();

        int f = ois.readInt();

        autoSize = (f & 1) != 0;
        // The line list is transient and is rebuilt empty so that getLineCount and addLine work;
        // the cursor attributes and the rows and columns are not restored here.
        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }

}
