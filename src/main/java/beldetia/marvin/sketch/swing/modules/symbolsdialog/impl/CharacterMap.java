/*
 * Lists, for one font, the displayable printable code points in ascending order and groups them by
 * Unicode block as index ranges. lookup caches one map per family behind soft references, so the
 * garbage collector may drop a map and the next lookup builds a new one. The scan is lazy: each
 * query except getFont first calls enumerateCharacters, which fills characters and blocks once and
 * returns early after that.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import java.awt.Font;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class CharacterMap {
    private static final Map<String,SoftReference<CharacterMap>> instances = 
            new HashMap<String,SoftReference<CharacterMap>>();
    private final Font font;
    private Map<Character.UnicodeBlock,Block> blocks;
    private int[] characters;

    CharacterMap() {
        this(null);
    }

    CharacterMap(final Font font) {
        this.font = font;
        blocks = new LinkedHashMap<Character.UnicodeBlock,Block>();
    }

    /**
     * Synchronized so that concurrent lookups of one family see and store a single cache entry.
     */
    public static synchronized CharacterMap lookup(final String family) {
        final SoftReference<CharacterMap> ref = instances.get(family);
        CharacterMap result = (ref != null ? ref.get() : null);
        if (result == null) {
            result = new CharacterMap(new Font(family,Font.PLAIN,1));
            instances.put(family,new SoftReference<CharacterMap>(result));
        }
        return result;
    }

    /**
     * Walks every code point once, skipping controls, undefined or undisplayable ones, and format
     * or separator types. The no-font constructor yields an empty list.
     */
    private void enumerateCharacters() {
        if (characters != null) {
            return;
        }
        if (font == null) {
            characters = new int[0];
            return;
        }

        int[] result = new int[100];
        int index = 0;
        Block currentBlock = null;
        for (int i = 0; i <= Character.MAX_CODE_POINT; i++) {
            if (Character.isISOControl(i) 
                    || !Character.isDefined(i) || !font.canDisplay(i)) {
                continue;
            }
            final int type = Character.getType(i); 
            if (type == Character.FORMAT 
                    || type == Character.CONTROL 
                    || type == Character.PARAGRAPH_SEPARATOR 
                    || type == Character.LINE_SEPARATOR) {
                continue;
            }
            final Character.UnicodeBlock block=Character.UnicodeBlock.of(i);
            if (block == null) {
                continue;
            }
            // A new Block starts whenever the block differs from that of the previous kept code
            // point. Its start and end are inclusive indices into characters.
            if (currentBlock == null || !block.equals(currentBlock.getBlock())) {
                currentBlock = createAndAdd(block,index);
            }
            currentBlock.setEnd(index);
            result = add(result,index,i);
            index++;
        }
        // Trims the growth buffer to the number of kept code points.
        characters = Arrays.copyOf(result,Math.max(0,index));
    }

    private Block createAndAdd(Character.UnicodeBlock block,int index) {
        Block result = new Block(block,index);
        blocks.put(block,result);
        return result;
    }

    private static int[] add(int[] t, int index, int value) {
        int[] result = t;
        if (index >= t.length) {
            // Grows the buffer by half plus one, so 100 slots become 151.
            result = Arrays.copyOf(t,t.length*3/2+1);
        }
        result[index] = value;
        return result;
    }

    public Collection<Character.UnicodeBlock> getSupportedBlocks() {
        enumerateCharacters();
        return Collections.unmodifiableCollection(blocks.keySet());
    }

    public int getCharacter(int i) {
        enumerateCharacters();
        return characters[i];
    }

    public int indexOf(int character) {
        enumerateCharacters();
        // Works because characters is filled in ascending order. An absent code point gives a
        // negative insertion point, which is clamped to -1.
        return Math.max(-1,Arrays.binarySearch(characters,character));
    }

    public int getBlockStart(Character.UnicodeBlock block) {
        enumerateCharacters();
        // The block must be one returned by getSupportedBlocks; other blocks have no entry in the
        // map.
        return blocks.get(block).getStart();
    }

    public int getBlockEnd(Character.UnicodeBlock block) {
        enumerateCharacters();
        return blocks.get(block).getEnd();
    }

    public int getCharacterCount() {
        enumerateCharacters();
        return characters.length;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Index range of one Unicode block within characters; end is moved forward as each further
     * character of the block is added.
     */
    private static class Block {

        private final int start;
        private int end;
        private final Character.UnicodeBlock block;

        public Block(final Character.UnicodeBlock block, final int start) {
            this.block = block;
            this.start = start;
            this.end = start;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(final int end) {
            this.end = end;
        }

        public Character.UnicodeBlock getBlock() {
            return block;
        }
    }

}
