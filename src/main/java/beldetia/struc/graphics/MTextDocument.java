/*
 * Stores rich text as an ordered array of sections. Each section holds a run of characters, its
 * document offset and its attribute set, and a per-character table maps every offset to its
 * section index. Editing methods (append, insert, replace, remove, setAttributes) go through
 * private helpers that rewrite sections, shift later positions, rebuild that table and merge
 * neighbours whose attributes allow it; whenever the section count changes, the per-section
 * vertical shifts are recomputed. Portion objects measure a character range against the current
 * sections for layout, using sub levels to stack scripts. Serialization writes and parses a
 * brace-escaped string form through toString and readFromString.
 */
package beldetia.struc.graphics;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * The <code>MTextDocument</code> class represents formatted text
 * with varying attributes in one MoleculeGraphic.
 *
 */

@PublicAPI
public class MTextDocument implements Externalizable, MTextAttributes.MFontCreator {

	private static final long serialVersionUID = 6305880304790247656L;
    
	/**
	 * Caps readFromString at this many sections, so every section index fits in the short entries
	 * of charIndexToSectionIndex.
	 */
	private static final int MAX_SECTIONS = 32766;
	/**
	 * toString compares defaultFont to this exact instance by identity, so only a document still
	 * holding it omits the default-font header; readFromString reinstalls it when the header is
	 * absent or has no usable item.
	 */
	private static final MFont FONT_DEFAULT = new MFont("SansSerif", Font.PLAIN, 10.0);
	/**
	 * Decoded default sizes that round to this value bypass fontSizeCorrection in readFromString.
	 */
	private static final int FONT_DEFAULT_SIZE = 10;

    /**
     * Font used wherever a section has no base font of its own, and the reference for attribute
     * encoding and compatibility checks.
     */
    private MFont defaultFont;
    /**
     * Total character count, kept equal to the sum of section lengths and to the length of
     * charIndexToSectionIndex.
     */
    private int docLength;
    /**
     * Cached concatenation of all section texts; edits set it to null and getPlainText rebuilds it
     * lazily.
     */
    private String docText;
    /**
     * Sections in document order; each position equals the summed lengths of the sections before
     * it. Edits that would leave no section reset the document to a single empty one.
     */
    private Section[] sections;
    /**
     * Entry i is the index of the section holding character i; the short entries limit the section
     * count, see MAX_SECTIONS.
     */
    private short[] charIndexToSectionIndex;
    /**
     * Vertical offset per section accumulated by updateShiftY from sub levels and dy, read by
     * Portion for ascent and descent.
     */
    private double[] sectionShiftY;
    /**
     * Multiplier applied by readFromString and attribute decoding to font sizes read from the
     * string form.
     */
    private double fontSizeCorrection = 1.0;


    /**
     * Empty document: one empty section with default attributes.
     */
    public MTextDocument() {
        this("");
    }

    /**
     * setPlainText builds the single-section layout first; it never touches defaultFont, which is
     * set afterwards.
     */
    public MTextDocument(String s) {
        setPlainText(s);
        defaultFont = FONT_DEFAULT;
    }

    /**
     * Each Section is duplicated, so later text, position and attribute changes in one document do
     * not move the other, and the index and shift arrays get their own copies. Attribute objects
     * stay shared between the two documents, and fontSizeCorrection starts again at 1.0.
     */
    public MTextDocument(MTextDocument d) {
        docLength = d.docLength;
        docText = d.docText;
        defaultFont = d.defaultFont;
        
        sections = new Section[d.sections.length];
        System.arraycopy(d.sections, 0, sections, 0, sections.length);
        
        for (int i = 0; i < sections.length; i++) {
        	sections[i] = new Section(d.sections[i]);
        }
        
        charIndexToSectionIndex = new short[d.charIndexToSectionIndex.length];
        System.arraycopy(d.charIndexToSectionIndex, 0, charIndexToSectionIndex, 0, charIndexToSectionIndex.length);
        
        sectionShiftY = new double[d.sectionShiftY.length];
        System.arraycopy(d.sectionShiftY, 0, sectionShiftY, 0, sectionShiftY.length);
    }

    
    /**
     * On the first call after an edit, concatenates every section; the result stays cached until
     * the next edit clears docText.
     */
    public final String getPlainText() {
        if (docText == null) {
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < sections.length; k++) {
                sb.append(sections[k].getString());
            }
            docText = sb.toString();
        }
        return docText;
    }

    /**
     * Discards all formatting: the whole string becomes one section with default attributes, every
     * character maps to section 0 and the single shift is 0. defaultFont and fontSizeCorrection
     * are kept.
     */
    public void setPlainText(String s) {
        docText = s;
        sections = new Section[1];
        sections[0] = new Section(0, s);
        
        charIndexToSectionIndex = new short[s.length()];
        for (int i = 0; i < charIndexToSectionIndex.length; i++) {
        	charIndexToSectionIndex[i] = 0;
        }
        
        sectionShiftY = new double[1];
    	docLength = s.length();
    }

    public final int length() {
        return docLength;
    }

    /**
     * Example: sections "ab" at 0 and "cde" at 2; charAt(3) looks up section 1 and reads offset 3
     * - 2 = 1, giving 'd'. Throws for i outside 0..length()-1.
     */
    public final char charAt(int i) {
    	int k = charIndexToSectionIndex[i];
    	String s = sections[k].getString();
    	return s.charAt(i - sections[k].getPosition());
    }
    
    public boolean endsWith(char c) {
    	return docLength != 0 && charAt(docLength - 1) == c;
    }

    /**
     * Takes the tail of the section holding start and appends every later section whole; start
     * equal to length() returns "" before the index table is read.
     */
    public final String substring(int start) {
        if (start == length()) {
            return "";
        }
        int startk = charIndexToSectionIndex[start];
    	int i0 = sections[startk].getPosition();
    	StringBuffer sb = new StringBuffer();
    	sb.append(sections[startk].substring(start - i0));
    	for (int k = startk + 1; k < sections.length; k++) {
    		sb.append(sections[k].getString());
    	}
    	
        return sb.toString();
    }

    /**
     * getSectionIndexOfCharAt returns the section count for end == length(), and getSectionPos
     * maps that count back to length(), so the loop copies through the final section and the
     * end-section prefix is skipped. Example with "ab" at 0 and "cde" at 2: substring(1, 4) gives
     * startk 0 and endk 1, and appends "b" then "cd".
     */
    public final String substring(int start, int end) {
        if (start < length()) {
            int startk = getSectionIndexOfCharAt(start);
            int endk = getSectionIndexOfCharAt(end);
            int i0 = getSectionPos(startk);
            int i1 = getSectionPos(endk);
            
            StringBuffer sb = new StringBuffer();
            if (startk == endk) {
            	String s = sections[startk].getString();
            	sb.append(s.substring(start - i0, end - i0));
            } else if (startk == endk - 1 && i1 == 0) {
            	String s = sections[startk].getString();
                sb.append(s.substring(start - i0));
            } else if (endk > startk) {
            	String s = sections[startk].getString();
            	sb.append(s.substring(start - i0));
            	for (int k = startk + 1; k < endk; k++) {
            		sb.append(sections[k].getString());
            	}
            	if (endk < sections.length) {
            		s = sections[endk].getString();
            		sb.append(s.substring(0, end - sections[endk].getPosition()));
            	}
            }
            return sb.toString();
        }
        
        // With start at or past the end, only the empty range at length() is valid; any other
        // range throws.
        if (start == length() && end == start) {
            return "";
        }
        
        throw new ArrayIndexOutOfBoundsException("invalid substring(" + start +
                ", " + end + ") call, text length is " + length());
    }

    /**
     * Both bounds are inclusive: on a 10-character document getSubDocument(2, 5) first removes
     * offsets 6..9, then 0..1, leaving characters 2..5 with their formatting. The tail goes first
     * so start still names the same character. An empty document comes back as an unchanged copy.
     */
    public MTextDocument getSubDocument(int start, int end) {
        MTextDocument d = new MTextDocument(this);
        if (docLength != 0) {
            d.remove(end + 1, d.docLength - end - 1);
            d.remove(0, start);
        }
        return d;
    }

    /**
     * Works from the section indexes of both ends, with i1 and i2 the offsets inside those
     * sections; an end at length() maps to the section count with i2 = 0.
     */
    public final void remove(int start, int len) {
        int end = start + len;
    	
    	int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        
        int i1 = start - getSectionPos(startk);
        int i2 = end - getSectionPos(endk);
        
        if (startk == endk) {
        	deleteSubstringFromSection(startk, i1, i2);
        } else if (startk == endk - 1 && i2 == 0) {
        	if (i1 == 0) {
        		deleteSections(startk, startk + 1);
        		joinSectionsIfPossible(startk - 1);
        	} else {
        		deleteSubstringFromSection(startk, i1, getSection(startk).length());
        	}
        } else {
        	// General case: the end section is trimmed while endk still names it, before
        	// deleteSections renumbers the sections after the gap, and whole sections in between
        	// are deleted. If the start section is fully covered it goes too, and k0 steps back so
        	// the sections on both sides of the gap can merge.
        	int k0 = startk; 
    	    deleteSubstringFromSection(endk, 0, i2);
    	    if (i1 == 0) {
    	    	deleteSections(k0, endk);
    	    	k0--;
    	    } else {
    	    	deleteSections(k0 + 1, endk);
    	    	deleteSubstringFromSection(k0, i1, getSection(k0).length());
    	    }
        	joinSectionsIfPossible(k0);
        }

        // Deleting everything leaves no sections; the reset restores one empty section so index
        // lookups keep working.
        if (sections.length == 0) {
            setPlainText("");
        }
        // deleteSubstringFromSection does not clear the cached text, so it is cleared here for
        // every path.
        docText = null;
    }

    /**
     * Appends the given string with the given attributes.
     * If the given attribute context is the same as last, only the string is added to 
     * the last text segment. Otherwise, a new segment is appended.
     */
    public final void append(String s, MTextAttributes attr) {
        if (s.length() != 0) {
            int k = sections.length - 1;
            
            Section last = sections[k];
            // A new section is made only when the last section has text, attr is given and attr
            // does not continue the last attributes under equalsNext. A null attr always extends
            // the last section with its current formatting, and an empty last section takes over
            // attr instead of getting a neighbour.
            if (last.length() != 0 && attr != null && !last.getAttributes().equalsNext(attr)) {
            	addSection(s, attr);
            } else {
                if (last.length() == 0 && attr != null) {
                    last.setAttributes(attr);
                }
            	replaceSectionContent(k, last.getString() + s);
            	docText = null;
            }
        }
    }


    /**
     * Flattens the source to plain text with a single attribute set, folded by getAttributes over
     * the whole source, so the source's per-section differences collapse into one formatting
     * before the text goes in at i.
     */
    public final void insert(int i, MTextDocument src) {
        String text = src.getPlainText();
        MTextAttributes srcAttributes = src.getAttributes(0, src.docLength, 
                1023);
        insert(i, text, srcAttributes);
    }

    /**
     * Inserting at length() appends; otherwise the section k holding i is treated as s1 before i
     * and s2 from i. Empty s is ignored.
     */
    public final void insert(int i, String s, MTextAttributes attr) {
        if (s.length() == 0) {
            return;
        }

        if (i == length()) {
            append(s, attr);
        } else {
        	int k = getSectionIndexOfCharAt(i);
        	int i1 = i - getSectionPos(k);
        	Section sec = getSection(k);
        	MTextAttributes secattr = sec.getAttributes();
        	
        	String s1 = sec.substring(0, i1);
        	String s2 = sec.substring(i1);
        	// The text joins the existing section when no attributes are given or when they match
        	// it: plain equality at the section start, equalsNext in the middle.
        	if (attr == null ||
        			(i1 == 0 && secattr.equals(attr) 
        			         || i1 != 0 && secattr.equalsNext(attr))) {
        		replaceSectionContent(k, s1 + s + s2);
        	} else {
        		// In the last section the parts are rebuilt by shrinking it and appending new
        		// sections, since insertSection places a section before an existing one.
        		if (k == sections.length - 1) {
        			if (i1 != 0) {
        				replaceSectionContent(k, s1);
        				addSection(s, attr);
        			} else {
        				// At the section start the section itself takes s and attr and may merge
        				// with its predecessor; the old text follows as a new section with the old
        				// attributes.
        				replaceSectionContent(k, s);
        				sec.setAttributes(attr);
        				joinSectionsIfPossible(k - 1);
        			}
        			if (s2.length() != 0) {
        				addSection(s2, secattr);
        			}
        		} else {
        			// Inside a section, s1 stays, s gets its own section, and s2 follows with the
        			// continuation attributes of the original.
        			if (i1 != 0) {
        				replaceSectionContent(k, s1);
        				insertSection(k + 1, s, attr);
        				if (s2.length() != 0) {
        					insertSection(k + 2, s2, secattr.createNext());
        				}
        				// When the inserted attributes carry the negated sub level of the split
        				// section, the remainder's run at that level is flipped to the inserted
        				// level by invertScript and then offered for merging with the inserted
        				// section.
        				int subl = attr.getSubLevel();
        				int prevsubl = secattr.getSubLevel();
            			if (subl == -prevsubl) { // add after sub/superscript
            				invertScript(k + 2, prevsubl);
            				joinSectionsIfPossible(k + 1);
            			}
        			} else {
        				// At the start of a middle section, the section object is reused for s and
        				// the old text moves to k + 1. Merges are tried with both neighbours, the
        				// later pair first, so index k - 1 still names the same section.
        				replaceSectionContent(k, s);
        				sec.setAttributes(attr);
        				if (s2.length() != 0) {
        					insertSection(k + 1, s2, secattr);
        				}
        				int subl = attr.getSubLevel();
        				int prevsubl = secattr.getSubLevel();
            			if (subl == -prevsubl) { // insert before sub/superscript
            				invertScript(k + 1, prevsubl);
            				joinSectionsIfPossible(k);
            			}
            			joinSectionsIfPossible(k - 1);
        			}
        		}
        	}
        	docText = null;
        }
    }

    /** @param origsubl original sub/superscript level */
    private void invertScript(int k, int origsubl) {
    	int subl = -origsubl;
    	int end = findScriptLastSectionIndex(k, origsubl);
    	for (int kk = k; kk <= end; kk++) {
    		Section seckk = getSection(kk);
    		MTextAttributes aa = seckk.getAttributes();
    		if (aa.getSubLevel() == origsubl) {
    			aa = new MTextAttributes(aa.getSet(), subl,
    					aa.getForeground(), aa.getBaseFont(),
    					aa.getScale(), aa.getDx(), aa.getDy());
    			seckk.setAttributes(aa);
    		}
    	}
    }
    
    /**
     *  If the given text is empty, only deletion is done.
     */
    public final void replace(int start, int len, String s) {
        if (s.length() == 0) {
            remove(start, len);
        } else {
            // Same case split as remove; the new text always takes the attributes of the section
            // where start lies.
            int end = start + len;
            int startk = getSectionIndexOfCharAt(start);
            int endk = getSectionIndexOfCharAt(end);
            int i1 = start - getSectionPos(startk);
            int i2 = end - getSectionPos(endk);
            
            Section sec = getSection(startk);
            String s1 = sec.substring(0, i1);
            if (startk == endk) {
            	String s2 = sec.substring(i2);
            	replaceSectionContent(startk, s1 + s + s2);
            } else if (startk == endk - 1 && i2 == 0) {
            	replaceSectionContent(startk, s1 + s);
            } else {
        	    // The end section is trimmed while endk still names it, then the sections in
        	    // between are dropped and the start section is rewritten; its merge with the
        	    // following section is tried last.
        	    deleteSubstringFromSection(endk, 0, i2);
        	    deleteSections(startk + 1, endk);
        	    replaceSectionContent(startk, s1 + s);
        	    joinSectionsIfPossible(startk);
            }
            docText = null;
        }
    }

    /**
     * Folds the attributes of every section the range touches with getCompatibleAttributes,
     * starting with the first section against itself. set0 is the initial focus set, and each
     * result's set becomes the focus for the next step.
     */
    public final MTextAttributes getAttributes(int start, int len, int set0) {
        int set = set0;
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        // A section that begins exactly at start + len contributes no characters, so it is left
        // out. Example with "ab" at 0 and "cde" at 2: getAttributes(0, 2, 0) finds endk 1, sees
        // its position 2 equals the end and uses only section 0. A zero-length range at a section
        // start leaves endk below startk, so only the first section's attributes are returned.
        if (start + len == docLength
                || (endk < getSectionCount() 
                		&& getSection(endk).getPosition() == start + len)) {
            --endk;
        }
        /*
         *  NOTE: we cannot start a loop and assign the return of 
         *  getCompatibleAttributes() to "attr" because "attr" should be
         *  the result of the FIRST call to getCompatibleAttributes()
         *  everytime during the range BUT the set of focused attributes
         *  can change in every call for all the next calls.
         */
        MTextAttributes attr0 = getSection(startk).getAttributes();
        attr0 = attr0.getCompatibleAttributes(attr0, 
        		defaultFont, this, set);
        for (int k = startk + 1; k <= endk; k++) {
        	MTextAttributes attr = getSection(k).getAttributes();
            attr0 = attr0.getCompatibleAttributes(attr, defaultFont, this, set);
            set = attr0.getSet();
        }

        return attr0;
    }

    /**
     * True when every section the range touches passes isFontDefault against the default font,
     * with the same end trimming as getAttributes. A zero-length range at a section start touches
     * no section and yields true.
     */
    public final boolean isFontDefaultInRange(int start, int len) {
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        if (start + len == docLength
                || (endk < getSectionCount() 
                		&& getSection(endk).getPosition() == start + len)) {
            --endk;
        }

        for (int k = startk; k <= endk; k++) {
        	MTextAttributes attr = getSection(k).getAttributes();
        	if (!attr.isFontDefault(getDefaultFont())) {
                return false;
            }
        }
            
        return true;
    }
    
    /**
     * Same traversal as isFontDefaultInRange, testing isFontRegular on each touched section.
     */
    public final boolean isFontRegularInRange(int start, int len) {
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        if (start + len == docLength
                || (endk < getSectionCount() 
                		&& getSection(endk).getPosition() == start + len)) {
            --endk;
        }

        for (int k = startk; k <= endk; k++) {
        	MTextAttributes attr = getSection(k).getAttributes();
            if (!attr.isFontRegular()) {
                return false;
            }
        }
            
        return true;
    }

    /**
     * Changes the attributes of the given text portion to the given one.
     * Ignored if len==0.
     */
    public final void setAttributes(int start, int len, MTextAttributes attr) {
        if (len == 0) {
            return;
        } 
        // Combined attributes of the whole range before any change, passed to every compatibility
        // check so each section is judged against the same original.
        MTextAttributes origAttr = getAttributes(start, len, 0);
        
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        
        Section sec = getSection(startk);
        MTextAttributes secattr = sec.getAttributes();

        int i0 = sec.getPosition();

        // The first section is split and given newattr only when its attributes are not already
        // compatible with attr.
        if (!secattr.isCompatible(attr, origAttr, defaultFont)) {
            MTextAttributes newattr = secattr.createCompatible(attr, origAttr, defaultFont, this);
            // Range inside one section: one split when it starts at the section start, otherwise
            // two splits to isolate the middle piece. Splits create new Section objects, so
            // results are written through getSection rather than the stale sec. These paths return
            // without merging neighbours.
            if (startk == endk) {
            	if (i0 == start) {
                	splitSection(startk, start + len - i0);
                	getSection(startk).attributes = newattr;
                	updateShiftY();
                	
                	return;
            	}
                splitSection(startk, start - i0);
            	splitSection(startk + 1, len);
                if ((attr.getSet() & 0x200) == 0) { 
                    newattr = newattr.createNext();
                }
            	getSection(startk + 1).attributes = newattr;
            	updateShiftY();
            	return;
            } 
            // Range spans sections: at the first section's start its attributes are replaced in
            // place. Otherwise its tail is split off and reformatted, and startk and endk move up
            // one because the split added a section before them.
            if (i0 == start) {
            	sec.attributes = newattr;
            } else {
            	splitSection(startk, start - i0);
                if ((attr.getSet() & 0x200) == 0) { 
                    newattr = newattr.createNext();
                }
                getSection(startk + 1).attributes = newattr;
                ++startk;
                ++endk;
            }
        }
        // Sections strictly between the two ends take continuation attributes derived from attr.
        MTextAttributes attrnext = attr.createNext();
        
        for (int k = startk + 1; k < endk; k++) {
        	sec = getSection(k);
        	secattr = sec.getAttributes();
        	if (!secattr.isCompatible(attr, origAttr, defaultFont)) {
                sec.attributes = secattr.createCompatible(attrnext, origAttr, defaultFont, this);
            }
        }
        
        // If the range ends inside section endk, that section is split at the end offset and only
        // the head, which lies in the range, is reformatted. A range ending at a section boundary
        // or at the document end leaves endk untouched.
        if (endk < getSectionCount()) {
        	sec = getSection(endk);
        	i0 = sec.getPosition();
            if (i0 < start + len) {
            	secattr = sec.getAttributes();
            	splitSection(endk, start + len - i0);
                MTextAttributes newattr = secattr.createCompatible(attrnext, origAttr, defaultFont, this);
                getSection(endk).attributes = newattr.createNext();
            }
        }
        // Pairs from startk - 1 through endk are offered for merging, then shifts are recomputed
        // for the new sub levels and dy values.
        joinSectionsIfPossible(startk, endk);
        updateShiftY();
    }

    /**
     * end is exclusive.
     */
    public final Portion getPortion(int start, int end) {
        return new Portion(start, end);
    }

    public MFont getDefaultFont() {
        return defaultFont;
    }

	/**
	 * Sections without a base font follow the new default automatically. Those with one get it
	 * replaced by the font getAttrFont now derives, so properties taken from the default follow
	 * the change while properties fixed in the base font stay.
	 */
	public void setDefaultFont(MFont font) {
		defaultFont = font;

		for (int sectionIndex = 0; sectionIndex < getSectionCount(); sectionIndex++) {
			Section section = getSection(sectionIndex);
			MTextAttributes attributes = section.getAttributes();

			MFont sectionAttributeBaseFont = attributes.getBaseFont();

			if (sectionAttributeBaseFont != null) {
				MFont attributeFont = getAttrFont(attributes);
				
				if (!attributeFont.equals(sectionAttributeBaseFont)) {
					MTextAttributes textAttributes = new MTextAttributes(attributes.getSet(), attributes.getSubLevel(),
							attributes.getForeground(), attributeFont,
							attributes.getScale(), attributes.getDx(), attributes.getDy());

					section.setAttributes(textAttributes);
				}
			}
		}
	}

    public final int getSectionCount() {
        return sections.length;
    }

    /**
     * Returns the section count for the position just past the last character, or 0 for an empty
     * document; getSectionPos accepts that count and yields length(). Example: with "ab" and
     * "cde", offset 5 gives 2.
     */
    public final int getSectionIndexOfCharAt(int i) {
        if (i == length()) {
            return (i != 0 ? getSectionCount() : 0);
        }
        return charIndexToSectionIndex[i];
    }
    
    public final Section getSection(int k) {
    	return sections[k];
    }
    
    public final double getSectionShiftY(int k) {
    	return sectionShiftY[k];
    }
    
    /**
     * Scans forward from from while sections stay at level subl or deeper (larger absolute level),
     * stopping at the last section, and returns the last index inside that run. If from itself is
     * outside the run, from - 1 is returned. Example: levels 0, 1, 2, 1, 0 with from 1 and subl 1
     * give 3.
     */
    public final int findScriptLastSectionIndex(int from, int subl) {
    	int k = from - 1;
        int l;
        do {
        	++k;
        	MTextAttributes attr = getSection(k).getAttributes();
        	l = attr.getSubLevel();
        } while ((l == subl || Math.abs(l) > Math.abs(subl)) 
        		&& k < getSectionCount() - 1);
        
        return (l == subl || Math.abs(l) > Math.abs(subl)) ? k : 
        		k - 1;
    }
 
    /**
     * Counts runs at exactly level subl inside the block of sections at depth |subl| or more that
     * contains, or ends just before, character i1. Runs of the opposite sign at the same depth are
     * passed over without being counted and without ending the block.
     */
    public final int getScriptCount(int i1, int subl) {
        int k1;
        int k0;
        int l;
        MTextAttributes attr;
        Section sec;
        if (i1 == charIndexToSectionIndex.length) {
        	k0 = k1 = getSectionCount() - 1;

        	MTextAttributes attr1 = getSection(k1).getAttributes();
        	l = attr1.getSubLevel();
        } else {
        	// If the section of i1 is shallower than subl, the search starts one section back, in
        	// case i1 sits right after a script block.
        	k0 = k1 = charIndexToSectionIndex[i1];
        	attr = getSection(k1).getAttributes();
	        l = attr.getSubLevel();
	        if (k1 >= 0 && Math.abs(l) < Math.abs(subl) && k0 > 0) {
	            --k0;
	        }
        }

        // A shallower section at i1 is adjacent to a script only when i1 is its first character
        // and the previous section is at depth |subl| or more; otherwise no block touches i1 and
        // the answer is 0.
        if (Math.abs(l) < Math.abs(subl)) {
            sec = getSection(k1);
            int secpos = sec.getPosition();
            if (i1 != secpos) {
                return 0;
            }
            if (k1 > 0) {
                int ll = getSection(k1 - 1).getAttributes().getSubLevel();
                if (Math.abs(ll) < Math.abs(subl)) {
                    return 0;
                }
            }
        }

        // Moves k0 back to the nearest shallower section before the block, or to -1, so counting
        // starts at the block's first section.
        for ( ; k0 >= 0; k0--) {
        	attr = getSection(k0).getAttributes();
            l = attr.getSubLevel();
            if (Math.abs(l) < Math.abs(subl)) {
            	break;
            }
        }
        
        int n = 0;
        // Each run at subl counts once and is skipped through findScriptLastSectionIndex; the
        // first shallower section ends the block. Example: levels 0, 1, -1, 1, 0 with i1 in
        // section 2 and subl 1 give 2.
        for (int k = k0 + 1; k < getSectionCount(); k++) {
        	attr = getSection(k).getAttributes();
            l = attr.getSubLevel();
            if (l == subl) {
                n++;
                k = findScriptLastSectionIndex(k, l);
            } else if (Math.abs(l) < Math.abs(subl)) {
                return n;
            }
        }

        return n;
    }

    /**
     * Resolves the font a section actually uses: no attributes or no base font means the default,
     * and bit 4 of the set takes the base font whole. Otherwise family, size, bold and italic each
     * come from the base font when bits 8, 0x10, 0x20 and 0x40 are set, and from the default when
     * they are not. reuseFont returns an already used instance when one matches.
     */
    public MFont getAttrFont(MTextAttributes attr) {
    	MFont deffnt = defaultFont;
        if (attr == null) {
            return deffnt;
        }
        int set = attr.getSet();
        MFont basefnt = attr.getBaseFont();
        if (basefnt == null) {
            return deffnt;
        }
        if ((set & 4) != 0) {
            return basefnt;
        }
        String name = ((set & 8) != 0 ? basefnt
                : deffnt).getFamily();
        double size = ((set & 0x10) != 0 ? basefnt
                : deffnt).getSizeDouble();
        int style = 0;
        if (((set & 0x20) != 0 ? basefnt
                : deffnt).isBold()) {
            style |= Font.BOLD;
        }
        if (((set & 0x40) != 0 ? basefnt
                : deffnt).isItalic()) {
            style |= Font.ITALIC;
        }
        return reuseFont(name, style, size);
    }

    /**
     * Encodes the document as text that readFromString parses back: an optional {D ...}
     * default-font header, then each section's text, preceded by its attribute encoding, written
     * relative to the previous section's, whenever the attributes change.
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	
    	if (defaultFont != FONT_DEFAULT) {
    		sb.append("{D font=");
    		sb.append(defaultFont.getFamily());
    		sb.append(",size=");
    		double size = defaultFont.getSizeDouble();
            sb.append(MFont.sizeToString(size));
    		if (defaultFont.isBold()) {
    	        sb.append(",bold");
    	    }
    		if (defaultFont.isItalic()) {
    	        sb.append(",italic");
    	    }
            sb.append("}");
    	}
    	
    	MTextAttributes prevattr = null; 
    	for (int k = 0; k < sections.length; k++) {
    		Section sec = sections[k];
        
            MTextAttributes secattr = sec.getAttributes();
            
            // The first section writes its attributes only when they are not the default, and
            // later sections only when they differ from the previous one; this matches
            // readFromString carrying attributes forward.
            if (prevattr == null && !secattr.isDefault()
            		|| prevattr != null && !secattr.equals(prevattr)) {
            	sb.append(secattr.encode(defaultFont, prevattr));
            }
            
            String str = sec.getString();

            for (int i = 0; i < str.length(); i++) {
            	char c = str.charAt(i);
            	// Backslash and '{' are escaped because the reader treats them as escape and block
            	// start; '}' needs no escape since the reader looks for it only after a '{'.
            	if (c == '\\') {
            		sb.append("\\\\");
            	} else if (c == '{') {
            		sb.append("\\{");
            	} else if (c != (c & 127)) {
            		// not ASCII
            		sb.append("\\u");
            		String s = "000" + Integer.toString(c, 16);
            		sb.append(s.substring(s.length() - 4));
            	} else {
            		sb.append(c);
            	}
            }
            
    		prevattr = secattr;
    	}
        
        return sb.toString();
    }
    
    /** Reads the document from its string form.
     *  Throws IllegalArgumentException if the string is in bad format. */
    public void readFromString(String str) throws IllegalArgumentException {
        // Decoded sections are added through addSection after the current content; on a freshly
        // constructed document the first one fills the initial empty section.
        StringBuffer sb = new StringBuffer();

        // Attribute state starts at the default, and each decoded block updates it relative to the
        // current state, mirroring how toString encodes.
        MTextAttributes secattr = MTextAttributes.DEFAULT; 
        int i = 0;
        
        defaultFont = FONT_DEFAULT;
        
        // The header runs to the first '}' and holds comma-separated font=, size=, bold and italic
        // items; other items are ignored.
        if (str.startsWith("{D ")) {
        	int j = str.indexOf('}');
        	StringTokenizer st = new StringTokenizer(str.substring(3, j), ",");
        	String fontfamily = null;
        	double size = 0.0;
        	int style = 0;
        	while (st.hasMoreTokens()) {
        		String s = st.nextToken();
        		if (s.startsWith("font=")) {
        			fontfamily = s.substring(5);
        		} else if (s.startsWith("size=")) {
        			try {
        				size = Double.valueOf(s.substring(5));
        			} catch (NumberFormatException ex) {
        				throw new IllegalArgumentException(
        						"Cannot read font size: " + s);
        			}
        		} else if (s.equals("bold")) {
        			style |= Font.BOLD;
        		} else if (s.equals("italic")) {
        			style |= Font.ITALIC;
        		}
        	}
        	
        	// A missing family or size falls back to the built-in default's; with no usable item,
        	// defaultFont stays the shared default instance, so toString writes no header.
        	if (fontfamily != null || size != 0.0 || style != 0) {
        		if (fontfamily == null) {
        			fontfamily = FONT_DEFAULT.getFamily();
        		}
        		if (size == 0.0) {
        			size = FONT_DEFAULT.getSizeDouble();
        		}
        		
        		// Example: with fontSizeCorrection 1.5, size 12 becomes 18, while 10.4 rounds to
        		// 10 and stays 10.4.
        		if(Math.round(size) != FONT_DEFAULT_SIZE)
        			size = Math.round(size * fontSizeCorrection);
        		
        		defaultFont = new MFont(fontfamily, style, size);
        	}
        	i = j + 1;
        }
        
        for ( ; i < str.length(); i++) {
        	char c = str.charAt(i);
        	// A backslash escapes the next character, which is kept literally unless it is 'u', in
        	// which case the four hex digits after it give the character. A backslash as the final
        	// character is kept as text.
        	if (c == '\\' && i < str.length() - 1) {
        		i++;
        		c = str.charAt(i);
        		if (c == 'u') {
        			String s = str.substring(i + 1, i + 5);
        			try {
            			int hex = Integer.parseInt(s, 16);
            			c = (char)hex;
            			i += 4;
            		} catch (NumberFormatException ex) {
            			throw new IllegalArgumentException("Unicode escape is " +
            					"in bad format: \"" + s + "\"");
            		}
        			
        		}
        		sb.append(c);
        	} else if (c == '{') {
        		if (sb.length() != 0) {
        			// Checked before each addSection so the section count never passes
        			// MAX_SECTIONS.
        			if (sections.length == MAX_SECTIONS) {
        				throw new IllegalArgumentException(
        				"Cannot add more than " + MAX_SECTIONS + " sections");
        			}
        			addSection(sb.toString(), secattr);
        			sb.setLength(0);
        		}
        		int j = str.indexOf('}', i + 1);
        		if (j != -1) {
        			secattr = secattr.decode(str.substring(i, j + 1),
        					defaultFont, this, fontSizeCorrection);
        			i = j;
        		}
        	} else {
        		sb.append(c);
        	}
        }
        
        // The remaining text forms the last section.
        if (sb.length() != 0) {
			if (sections.length == MAX_SECTIONS) {
				throw new IllegalArgumentException(
				"Cannot add more than " + MAX_SECTIONS + " sections");
			}
			addSection(sb.toString(), secattr);
		}
	}
    
    /**
     * Scans section base fonts for one with the same family, style and exact size, so equal fonts
     * share one instance; otherwise a new MFont is made.
     */
    public MFont reuseFont(String name, int style, double size) {
        for (int k = 0; k < sections.length; k++) {
            MFont f = sections[k].getAttributes().getBaseFont();
            if (f != null 
            		&& f.getStyle() == style 
            		&& f.getSizeDouble() == size 
                    && f.getFamily().equals(name)) {
                return f;
            }
        }
        return new MFont(name, style, size);
    }

    /**
     * sublevX[n] records the x reached at absolute sub level n. When section k is deeper than its
     * predecessor, the skipped levels get the predecessor's x. Example: a predecessor at level 0
     * with sublevX[0] = 20 and section k at level 3 give sublevX[1] = sublevX[2] = 20, then
     * sublevX[3] = x. portionXAdvance reads these to return to where a script began.
     */
    public void updateSubLevel(double[] sublevX, double x, int k) {
    	Section sec = getSection(k);
        Section prevsec = k > 0 ? getSection(k - 1) : null;
        
        int l = sec.getAttributes().getSubLevel();
        if (prevsec != null) {
            int prevl = prevsec.getAttributes().getSubLevel();
            double prevx = sublevX[Math.abs(prevl)];
            for (int i = Math.abs(prevl) + 1; i < Math.abs(l); i++) {
                sublevX[i] = prevx;
            }
        }
        sublevX[Math.abs(l)] = x;
    }

	/**
	 * Reads the string written by writeExternal and parses it; format errors become an IOException
	 * carrying the original message.
	 */
	public void readExternal(ObjectInput in) throws IOException, 
			ClassNotFoundException {
		String str = (String)in.readObject();
        try {
        	readFromString(str);
        } catch (IllegalArgumentException ex) {
        	throw new IOException(ex.toString());
        }
	}

	/**
	 * The state goes out as the toString encoding; fontSizeCorrection is not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		String s = toString();
		out.writeObject(s);
	}
	
    /**
     * Accepts the section count as a sentinel meaning the end of the document.
     */
    private final int getSectionPos(int k) {
    	return (k == getSectionCount() ? length() : sections[k].getPosition());
    }

	/**
	 * Removes sections startk..endk-1 with all their characters. Later sections move back by the
	 * removed character count, and the index table drops those entries while lowering the rest by
	 * the number of removed sections. Example: "ab", "cde", "f" with table 0,0,1,1,1,2;
	 * deleteSections(1, 2) leaves "ab", then "f" at position 2, and table 0,0,1.
	 */
	private void deleteSections(int startk, int endk) {
		int dnsecs = endk - startk;
        if (dnsecs <= 0) {
        	return;
        }
     
        int starti = getSectionPos(startk);
        int endi = getSectionPos(endk);
        int dnchars = endi - starti;

        Section[] newsections = new Section[sections.length - dnsecs];
        System.arraycopy(sections, 0, newsections, 0, startk);
        System.arraycopy(sections, endk, newsections, startk, newsections.length - startk);
        for (int k = startk; k < newsections.length; k++) {
        	Section section = newsections[k];
        	section.position = section.position - dnchars;
        }
        sections = newsections;
        
        short[] tmpcs = new short[charIndexToSectionIndex.length - dnchars];
        System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, starti);
        for (int i = starti; i < tmpcs.length; i++) {
        	tmpcs[i] = (short)(charIndexToSectionIndex[i + dnchars] - dnsecs);
        }
        charIndexToSectionIndex = tmpcs;
        
        docLength -= dnchars;
        docText = null;
        // not necessary if only end characters of the last section will be removed
        updateShiftY();
	}
	
	/**
	 * Replaces section k's text in place and keeps its attributes; empty text deletes the section
	 * instead. The table keeps entries up to the shorter of the old and new lengths, moves the
	 * rest to follow the new end and labels extra characters with k. Example: "cde" at 2 becoming
	 * "cdefg" keeps entries 0..4, moves entries from 5 up to 7 and sets entries 5 and 6 to k. The
	 * cached text is not cleared here; shifts depend only on attributes, so they stay valid.
	 */
	private void replaceSectionContent(int k, String s) {
		int k0 = k;
		if (s.length() == 0) {
			deleteSections(k0, k0 + 1);
			if (sections.length == 0) {
	            setPlainText("");
	        }
			return;
		}
		
		Section sec = sections[k0];
    	int i0 = sec.getPosition();
    	String olds = sec.getString();
    	
    	int dnchars = s.length() - olds.length();
    	sec.text = s;

    	short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
    	int i1 = i0 + Math.min(s.length(), olds.length());
    	System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, i1);
    	System.arraycopy(charIndexToSectionIndex, i0 + olds.length(), 
    			tmpcs, i0 + s.length(), tmpcs.length - i0 - s.length());
    	if (s.length() > olds.length()) {
	    	for (int j = olds.length(); j < s.length(); j++) {
	    		tmpcs[i0 + j] = (short)k0;
	    	}
    	}
    	charIndexToSectionIndex = tmpcs;
    	
    	k0++;
    	while (k0 < sections.length) {
    		Section section = sections[k0++];
    		section.position = section.position + dnchars;
    	}
    	docLength += dnchars;
	}
    
    /**
     * Removes offsets start..end-1 inside section k, possibly down to empty text, and shifts later
     * sections back. The guard lets callers pass the section count with an empty range, as remove
     * and replace do when a range ends at the document end, without indexing past the array. The
     * cached text is left for the caller.
     */
    private void deleteSubstringFromSection(int k, int start, int end) {
    	int k0 = k;
    	if (k0 != sections.length || start != 0 || start != end) {
        	Section sec = sections[k0];
        	String s = sec.getString();
        	int i0 = sec.getPosition();
        	int starti = i0 + start;
        	int endi = i0 + end;
        	int dnchars = end - start;
        	sec.text = s.substring(0, start) + s.substring(end);

        	short[] tmpcs = new short[charIndexToSectionIndex.length - dnchars];
        	System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, starti);
        	System.arraycopy(charIndexToSectionIndex, endi, tmpcs, starti, tmpcs.length - starti);
        	charIndexToSectionIndex = tmpcs;
        	
        	k0++;
        	while (k0 < sections.length) {
        		Section section = sections[k0++];
        		section.position = section.position - dnchars;
        	}
        	docLength -= dnchars;
    	}
	}
    
	/**
	 * Visits pairs from the end of the range backwards, down to the pair just before startk, so a
	 * merge never renumbers sections still to be visited.
	 */
	private void joinSectionsIfPossible(int startk, int endk) {
        for (int k = endk - 1; k >= startk - 1; k--) {
            joinSectionsIfPossible(k);
        }
	}
	
	/**
	 * When sections k0 and k0 + 1 satisfy equalsNext, the second one's text is appended to the
	 * first and the second is dropped. Positions stay the same, but every character from the old
	 * boundary on now belongs to a section one lower. Indexes without a following section are
	 * ignored.
	 */
	private void joinSectionsIfPossible(int k0) {
    	if (k0 < 0 || k0 >= sections.length - 1) { 
    		return; 
    	}
    	
    	Section sec = sections[k0];
    	Section next = sections[k0 + 1];
    	if (sec.getAttributes().equalsNext(next.getAttributes())) { 
    		int n1 = sec.text.length();
    		int i0 = getSectionPos(k0) + n1;
    		sec.text += next.text;

    		Section[] newsections = new Section[sections.length - 1];
    		System.arraycopy(sections, 0, newsections, 0, k0 + 1);
    		System.arraycopy(sections, k0 + 2, newsections, k0 + 1, 
    				newsections.length - k0 - 1);
    		sections = newsections;
            
            for (int i = i0; i < charIndexToSectionIndex.length; i++) {
                charIndexToSectionIndex[i]--;
            }
    		
            updateShiftY();
    	}
	}
	
	/**
	 * Splits section k0 at offset i0 into two new Section objects: the first keeps the attributes
	 * and the second gets their createNext form. Table entries from the split point on rise by
	 * one, and callers must fetch sections again through getSection afterwards.
	 */
	private void splitSection(int k0, int i0) {
    	Section sec = sections[k0];
    	int secpos = sec.getPosition();
    	MTextAttributes secattr = sec.getAttributes();
    	Section[] newsections = new Section[sections.length + 1];
    	System.arraycopy(sections, 0, newsections, 0, k0);
    	System.arraycopy(sections, k0 + 1, newsections, k0 + 2, 
    			newsections.length - k0 - 2);
    	newsections[k0] = new Section(secpos, sec.substring(0, i0), 
                secattr);
    	
    	secattr = secattr.createNext();
    	newsections[k0 + 1] = new Section(secpos + i0,
    			sec.substring(i0), secattr);
        sections = newsections;
        
        for (int i = secpos + i0; i < charIndexToSectionIndex.length; i++) {
            charIndexToSectionIndex[i]++;
        }
        
        updateShiftY();
	}

	/**
	 * Appends text as a new final section at offset docLength, except that an empty last section
	 * is reused and takes attr; the index table grows by the final section's index.
	 */
	private void addSection(String s, MTextAttributes attr) {
		int k = sections.length - 1;
		int dnchars = s.length();
		if (sections[k].length() == 0) {
			Section sec = sections[k];
			sec.text = s;
			sec.setAttributes(attr);
		} else {
			k++;
			Section[] tmp = new Section[sections.length + 1];
			System.arraycopy(sections, 0, tmp, 0, sections.length);
			sections = tmp;
			sections[k] = new Section(docLength, s, attr);
		}
		
    	short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
    	System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, 
    			charIndexToSectionIndex.length);
    	for (int i = charIndexToSectionIndex.length; i < tmpcs.length; i++) {
    		tmpcs[i] = (short)k;
    	}
    	charIndexToSectionIndex = tmpcs;
    	
    	docLength += dnchars;
    	docText = null;

    	updateShiftY();
	}

	/**
	 * Inserts a section before the existing section k0 and gives it that section's position, so k0
	 * must name an existing section. Following positions move forward by s.length(), and table
	 * entries after the new text are shifted and raised by one.
	 */
	private void insertSection(int k0, String s, MTextAttributes attr) {
		Section old = sections[k0];
    	int pos = old.getPosition();
    	int dnchars = s.length();
		Section[] tmp = new Section[sections.length + 1];
		System.arraycopy(sections, 0, tmp, 0, k0);
		System.arraycopy(sections, k0, tmp, k0 + 1, tmp.length - k0 - 1);
		tmp[k0] = new Section(pos, s, attr);
    	for (int k = k0 + 1; k < tmp.length; k++) {
    		Section section = tmp[k];
    		section.position = section.position + dnchars;
    	}
		sections = tmp;

    	short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
    	System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, pos);
    	for (int i = pos; i < pos + dnchars; i++) {
    		tmpcs[i] = (short)k0;
    	}
    	for (int i = pos + dnchars; i < tmpcs.length; i++) {
    		tmpcs[i] = (short)(charIndexToSectionIndex[i - dnchars] + 1);
    	}
    	charIndexToSectionIndex = tmpcs;
    	
    	docLength += dnchars;
    	docText = null;
    	
    	updateShiftY();
	}
	
	/**
	 * Recomputes each section's vertical offset in one forward pass. Sub levels index the
	 * 256-entry tables through subl & 0xff, so negative levels land high (-1 at 255). sumdy holds
	 * the running offset per level and lastpos the latest section seen at each level, and each
	 * section's dy is scaled by its font size times its scale.
	 */
	private void updateShiftY() {
		if (sectionShiftY.length != sections.length) {
			sectionShiftY = new double[sections.length];
		}
		double[] sumdy = new double[256];
		int[] lastpos = new int[256];
		for (int i = 0; i < lastpos.length; i++) {
			lastpos[i] = -1;
		}
		
		int prevsubl = 0;
		for (int k = 0; k < sections.length; k++) {
			Section sec = sections[k];
	        MTextAttributes attr = sec.getAttributes();
	        MFont mft = attr.getBaseFont();
	        if (mft == null) {
	            mft = defaultFont;
	        }
	        int subl = attr.getSubLevel();
	        int i = subl & 0xff;
	        
	        double ftsz = mft.getSizeDouble() * attr.getScale();
	        double dy = attr.getDy()*ftsz;
	        // Going deeper starts from the previous level's offset. Example: levels 0, 1, -1 with
	        // scaled dy values d0, d1, d2 give d0, d0 + d1 and, through the opposite-sign branch
	        // with parent level 0, d0 + d2.
	        if (Math.abs(subl) > Math.abs(prevsubl)) {
	        	// starting from a base line
	        	sumdy[i] = sumdy[prevsubl & 0xff] + dy;
	        } else if (subl != 0 && subl == -prevsubl) {
	        	// Switching sign at the same depth re-bases on the parent level; for a parent
	        	// deeper than 0, the sign of that level seen most recently is used.
	        	int abspl = (subl > 0 ? (subl - 1) : (- subl - 1));
	        	int parentl = lastpos[abspl] > lastpos[-abspl & 0xff] ? 
	        			abspl : -abspl;
	        	// different base line, same level but opposite to the previous one
	        	sumdy[i] = sumdy[parentl & 0xff] + dy;
	        } else  {// e.g. sub -> 2nd sub or 1st super (always on the same level)
				// At the same level or when climbing back, the level's own running offset
				// continues, so dy values along one level add up.
				sumdy[i] += dy;
	        }
	        sectionShiftY[k] = sumdy[i];
	        prevsubl = subl;
	        lastpos[subl & 0xff] = k;
		}
	}
	
	/**
	 * Affects only later readFromString calls, so it must be set before parsing to scale decoded
	 * sizes.
	 */
	void setFontSizeCorrection(double fontSizeCorrection) {
		this.fontSizeCorrection = fontSizeCorrection;
	}
	
	// inner classes

	/**
	 * 
     * Section or part of a given length with common attributes.
     */
    public static class Section {
    	/**
    	 * Offset of the first character in the owning document; the owner updates it directly when
    	 * earlier text changes.
    	 */
    	private int position;
    	private String text;
        /**
         * Never null; a null passed to the constructor becomes MTextAttributes.DEFAULT.
         */
        private MTextAttributes attributes;
        /**
         * Metrics last computed for these attributes; setAttributes clears them.
         */
        private FontMetrics fontMetrics;
        
        
    	public Section(int pos, String s) {
    		this(pos, s, null);
    	}
    	
    	public Section(int pos, String s, MTextAttributes attr) {
    		position = pos;
    		text = s;
    		
    		fontMetrics = null;
    		attributes = (attr != null ? attr : MTextAttributes.DEFAULT);
    	}
    	
    	/**
    	 * Copies the references, including the cached metrics and the attribute object.
    	 */
    	public Section(Section sec) {
    		position = sec.position;
    		text = sec.text;
    		fontMetrics = sec.fontMetrics;
    		attributes = sec.attributes;
    	}
    	
    	public int getPosition() {
    		return position;
    	}
    	
    	public String getString() {
    		return text;
    	}
    	
    	public String substring(int start) {
    		return text.substring(start);
    	}
    	
    	public String substring(int start, int end) {
    		return text.substring(start, end);
    	}
    	
    	public int length() {
    		return text.length();
    	}
    	
    	public MTextAttributes getAttributes() {
    		return attributes;
    	}
    	
    	private void setAttributes(MTextAttributes p) {
    		attributes = p;
    		fontMetrics = null;
    	}
    	
    	/**
    	 * With a Graphics, the scaled base font, or deffnt when the section has none, is measured
    	 * and cached on every call; without one, the cached metrics are returned and may be null.
    	 */
    	public FontMetrics getFontMetrics(Graphics g, MFont deffnt) {
            if (g != null) {
                MTextAttributes attr = getAttributes();
                
                MFont mft = attr.getBaseFont();
                if (mft == null) {
                    mft = deffnt;
                }
                
                Font ft = mft.getScaledAWTFont((float)attr.getScale());
                FontMetrics fm = g.getFontMetrics(ft);
                fontMetrics = fm;
                return fm;
            }
            
            return fontMetrics;
        }
    	
        public double doubleStringWidth(String s, MFont dmf, FontMetrics fm, Graphics g) {
            // Picks metrics in order: the cache, then metrics computed from g, then the caller's
            // fm, which is cached as well. The width comes from getStringBounds, so it can be
            // fractional.
            fontMetrics = fontMetrics == null && g != null ? getFontMetrics(g, dmf)
                    : fontMetrics == null ? fm : fontMetrics;
            
            if (fontMetrics == null) {
                return fm.stringWidth(s);
            }

            return fontMetrics.getStringBounds(s, g).getWidth();
        }
        
    }
    
    /**
     * Inner class which represents a part of the MTextDocument.
     */
    public class Portion {
        /**
         * Half-open range [startPosition, endPosition) of document offsets, read against the
         * document's current sections.
         */
        private int startPosition,  endPosition;

        /**
         * Returns the start position of this portion.
         */
        public final int getStartPos() {
            return startPosition;
        }

        /**
         * Returns the end position of this portion.
         */
        public final int getEndPos() {
            return endPosition;
        }

        /**
         * Returns the length of this portion.
         */
        public final int length() {
            return endPosition - startPosition;
        }

        /**
         * Returns the width of portion of text.
         */
        public final double portionWidth(Graphics g, MFont dmfont, 
                FontMetrics fm0) {
            return portionXAdvance(g, dmfont, fm0, false);
        }

        /**
         * Returns the advance of portion of text.
         */
        public final double portionXAdvance(Graphics g, MFont dmf, 
                FontMetrics fm0) {
            return portionXAdvance(g, dmf, fm0, true);
        }
        
        /**
         * Walks the sections of the range accumulating x. A single-section range returns its text
         * width plus that section's dx. Across sections, each later section adds its width and dx,
         * and when its sub level negates the previous one, x jumps back to where the parent level
         * ended, so a superscript and a subscript start at the same x.
         */
        public final double portionXAdvance(Graphics g, MFont dmfont,
                FontMetrics fm0, boolean lastxadv) {
        	// An empty range at the document end has no section to measure.
        	if (startPosition == endPosition && startPosition == docLength) {
        		return 0;
        	}
        	
        	double[] sublevX = new double[256];
        	
        	int startk = getSectionIndexOfCharAt(startPosition);
        	int endk = getSectionIndexOfCharAt(endPosition);
    	    int i0 = startPosition - getSectionPos(startk);
    	  
        	if (startk == endk) {
        		int i1 = endPosition - getSectionPos(endk);

                Section sec = getSection(startk);
                String s = sec.substring(i0, i1);
                
                double w = sec.doubleStringWidth(s, dmfont, fm0, g);
                return w + sec.getAttributes().getDx();
            } 
            
        	double w;
        	Section sec = getSection(startk);
        	MTextAttributes secattr;
        	secattr = sec.getAttributes();
            
        	String s = sec.substring(i0);
        	
        	int sublev = secattr.getSubLevel();
            w = sec.doubleStringWidth(s, dmfont, fm0, g);
            // The first section contributes its tail width without its dx.
            updateSubLevel(sublevX, w, startk);

            for (int k = startk + 1; k < endk; k++) {
            	sec = getSection(k);
                secattr = sec.getAttributes();
                int newsublev = secattr.getSubLevel();
                if (newsublev != 0 && newsublev == -sublev) {
                    w = sublevX[Math.abs(sublev) - 1];
                }
                sublev = newsublev;
                
                s = sec.getString();
                w += sec.doubleStringWidth(s, dmfont, fm0, g);
                w += sec.getAttributes().getDx();
                updateSubLevel(sublevX, w, k);
            }

        	// lastxadv settles the case where the range ends exactly at a section start: true
        	// still applies the x jump and adds that section's dx, its empty prefix adding no
        	// width, while false leaves both out. This flag is the only difference between
        	// portionXAdvance and portionWidth.
        	if (endk < getSectionCount()) {
        		sec = getSection(endk);
        		secattr = sec.getAttributes();
        		i0 = endPosition - getSectionPos(endk);
        		
        		int newsublev = secattr.getSubLevel();
                if (newsublev != 0 && newsublev == -sublev) {
                	if (i0 != 0 || lastxadv) {
                		w = sublevX[Math.abs(sublev) - 1];
                	}
                }
                sublev = newsublev;
                
                if (i0 != 0 || lastxadv) {
                	s = sec.substring(0, i0);
	                w += sec.doubleStringWidth(s, dmfont, fm0, g);
	                w += sec.getAttributes().getDx();
	                updateSubLevel(sublevX, w, endk);
                }
            }

            return w;
        }

        /**
         * dx of the section that starts exactly at endPosition; 0 when the range ends inside a
         * section or at the document end.
         */
        public final double getEndDx() {
        	int endk = getSectionIndexOfCharAt(endPosition);
        	if (endk < getSectionCount()) {
        		int endi = getSectionPos(endk);
        		if (endPosition == endi) { 
        			Section sec = getSection(endk);
        			return sec.getAttributes().getDx();
        		}
        	}
        	return 0;
        }
            
        /**
         * Highest ascent plus vertical shift among the sections holding the range's characters;
         * the section at endPosition counts only when the range reaches into it. An empty range at
         * the document end, and any section without metrics, fall back to fm0.
         */
        public final double getAscent(Graphics g, FontMetrics fm0) {
        	if (startPosition == endPosition && startPosition == docLength) {
        		return fm0.getAscent();
        	}
        	
        	int startk = getSectionIndexOfCharAt(startPosition);
        	int endk = getSectionIndexOfCharAt(endPosition);

        	FontMetrics fm = getFontMetrics(startk, g, fm0);
        	double dy = sectionShiftY[startk];
        	double maxascent = fm.getAscent() + dy;
        	if (startk < endk) {
            	for (int k = startk + 1; k < endk; k++) {
            		fm = getFontMetrics(k, g, fm0);
            		dy = sectionShiftY[k];
            		double ascent = fm.getAscent() + dy;
            		if (ascent > maxascent) {
            			maxascent = ascent;
            		}
            	}
        		
        		if (endk < getSectionCount()) {
            		int endi = getSectionPos(endk);
            		if (endPosition > endi) {
            			fm = getFontMetrics(endk, g, fm0);
                		dy = sectionShiftY[endk];
                		double ascent = fm.getAscent() + dy;
                		if (ascent > maxascent) {
                			maxascent = ascent;
                		}
            		}
        		}
            }
        	
        	return maxascent;
        }
            
        /**
         * Mirror of getAscent, with the shift subtracted from each descent where getAscent adds it
         * to each ascent.
         */
        public final double getDescent(Graphics g, FontMetrics fm0) {
        	if (startPosition == endPosition && startPosition == docLength) {
        		return fm0.getDescent();
        	}
        	
        	int startk = getSectionIndexOfCharAt(startPosition);
        	int endk = getSectionIndexOfCharAt(endPosition);

        	FontMetrics fm = getFontMetrics(startk, g, fm0);
        	double dy = sectionShiftY[startk];
        	double maxdescent = fm.getDescent() - dy;
        	if (startk < endk) {
            	for (int k = startk + 1; k < endk; k++) {
            		fm = getFontMetrics(k, g, fm0);
            		dy = sectionShiftY[k];
            		double descent = fm.getDescent() - dy;
            		if (descent > maxdescent) {
            			maxdescent = descent;
            		}
            	}
        		
            	if (endk < getSectionCount()) {
            		int endi = getSectionPos(endk);
            		if (endPosition > endi) {
            			fm = getFontMetrics(endk, g, fm0);
                		dy = sectionShiftY[endk];
                		double descent = fm.getDescent() - dy;
                		if (descent > maxdescent) {
                			maxdescent = descent;
                		}
            		}
            	}
            }
            
        	return maxdescent;
        }

        /**
         * Offsets are relative to this portion's start, and the result is not clipped to this
         * portion.
         */
        public final Portion getPortion(int start, int end) {
            return new Portion(startPosition + start, startPosition + end);
        }

        public final String getPlainText() {
            return MTextDocument.this.substring(startPosition, endPosition);
        }
        
        /**
         * Shows the inclusive last index: a portion 3..6 prints [3..5], a one-character portion
         * prints only its start and an empty one prints [].
         */
        public final String toString() {
        	int start = getStartPos();
        	int end = getEndPos();
        	StringBuffer sb = new StringBuffer("MTextDocument$Portion[");
        	if (end == start + 1) {
        		sb.append(start);
        	} else if (end > start + 1) {
        		sb.append(start);
        		sb.append("..");
        		sb.append(end - 1);
        	}
        	sb.append(']');
        	return sb.toString();
        }
        
        public boolean endsWith(char c) {
        	return endPosition > startPosition
        			&& MTextDocument.this.charAt(endPosition - 1) == c;
        }
        
        /**
         * Private, so portions come only from getPortion.
         */
        private Portion(int start, int end) {
            startPosition = start;
            endPosition = end;
        }
        
        /**
         * Falls back to fm0 when the section has no cached metrics and no Graphics is given.
         */
        private FontMetrics getFontMetrics(int k, Graphics g, FontMetrics fm0) {
        	FontMetrics fm = getSection(k).getFontMetrics(g, getDefaultFont());
        	return fm != null ? fm : fm0;
        }
    }

}
