package beldetia.naming.n2s.lexer;

import java.io.Reader;

/**
 * Provides a source for text with multiple implementations
 */
interface TextSource {
    
    /**
     * Returned by read and peek past the end; a real '\0' in the input cannot be told apart.
     */
    public static final char NO_CHAR='\0';

    boolean hasMore();
    
    /**
     * Consumes the provided str from the name if it is there
     * @param str
     * @return true if str has been consumed
     */
    boolean read(String str);

    /**
     * Consumes the provided str from the name if it is there followed by one
     * of the continuations
     * @param str the string to be consumed
     * @param allowedContinuations the continuations (must be one after str). Blank is allowed
     * @return true if str has been consumed and one of the allowedcontinuations present
     */
    boolean read(String str, String ... allowedContinuations);

    /**
     * Consumes the provided string if it is the remainder of the source
     * @param str
     */
    boolean readToEnd(String str);

    /**
     * Consumes the provided char if the next read() will read it
     * @param c
     */
    boolean read(char c);

    /**
     * Adds offset to the index regardless of it being in the bounds
     * @param offset
     */
    void move(int offset);
    
    /**
     * 
     * @return the remaining length available
     */
    int remaining();

    /**
     * Returns the rest of the name as a string.
     */
    String remainder();

    /**
     * 
     * @param len
     * @return the next len characters of the name as a string
     */
    String remainder(int len);

    /**
     * Reads the next char
     * @return an remaining char or @see NO_CHAR
     */
    char read();
    
    /**
     * Returns the char after n chars of input
     * @param n the length of the lookahead
     * @return the handled char or @see NO_CHAR
     */
    char peek(int n);

    /**
     * peeks for the given str
     * @param str strings to seek for
     * @return true if the next characters one by one match the ones in str
     */
    boolean peek(String str);

    /**
     * 
     * @return a reader over the remaining characters after skipping skip characters
     */
    Reader getReader(int skip);
    
    /**
     * 
     * @return a reader over the remaining characters
     */
    Reader getReader();

    /**
     * Returns the text that has already been read
     */
    public String getReadText();
}
