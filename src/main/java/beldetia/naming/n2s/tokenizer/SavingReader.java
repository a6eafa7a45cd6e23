package beldetia.naming.n2s.tokenizer;

import beldetia.common.util.IntVector;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader implementation, which:
 * 1. Saves all characters read, so later parts of the parse can retrieve them again as a string.
 * 2. Remembers where it is currently reading from the original input.
 */
class SavingReader {
    Reader source;

    public SavingReader(Reader r) {
        this.source = r;
    }

    /**
     * @return The complete text read so far.
     */
    public String readText() {
        // This includes characters read ahead but not yet accepted, and ligatures already
        // expanded.
        return read.toString();
    }

    /**
     * @return The entire text read, which is after the irrespective character at the given position (which points to the .read string) .
     */
    public String trailingText(int pos) {
        // A position at or past the end gives an empty string, not an exception.
        if (pos >= read.length())
            return "";
        return read.substring(pos);
    }

    /**
     * Saved characters.
     */
    StringBuilder read = new StringBuilder();

    /**
     * @return The process-able part of the input.
     */
    public String substring(int start) {
        return substring(start, read.length());
    }

    /**
     * @return The process-able part of the input.
     */
    public String substring(int start, int end) {
        return read.substring(start, end);
    }

    /**
     * Total number of characters read.
     */
    private int position = 0;

    /**
     * In positions.get(index) for each read char, the number of characters read from input to read this char.
     */
    private final IntVector positions = new IntVector();

    /**
     * @param pos Position in .read
     * @return Position in .source
     */
    public int getSourcePosition(int pos) {
        // The value at pos-1 is the source count after reading the character before pos. For
        // example, if "ﬂ" is read first, positions 1 and 2 both map to 1. Position 0 throws an
        // exception.
        return positions.get(pos-1);
    }

    /**
     * @return Character at the given position.
     * This is indeed like a stream so the reading is expected to be incremental
     * (i.e. .read will get longer with regular changes).
     * @throws IOException
     */
    public int read(int pos) throws IOException {
        // Positions already read are served from the buffer, so backtracking states can reread
        // them. Only pos == read.length() pulls from the source; anything beyond that would leave
        // gaps.
        if (pos < read.length())
            return read.charAt(pos);
        int res = source.read(); if (res == -1) return -1;
        // Counts source characters, not expanded ones, so an offset maps back to the original
        // input.
        position++;

        String expanded = CharacterExpander.expand((char) res);
        if (expanded == null) {
            // Simple pass-through
            read.append((char)res);
            positions.add(position);
            return res;
        } else {
            // Ligature found, considering as multiple characters
            read.append(expanded);
            int i = expanded.length();
            while (--i >= 0)
                positions.add(position);
            // The remaining expanded characters are returned by later calls from the buffer.
            return expanded.charAt(0);
        }
    }
}
