/*
 * A cursor over a fixed string implementing TextSource. Reads advance the index, while peeks look
 * ahead without moving it. The reader methods and getReadText split the string at the current
 * index.
 */
package beldetia.naming.n2s.lexer;

import java.io.CharArrayReader;
import java.io.Reader;

class StringSource implements TextSource {
    
    private final String name;
    private final int len;
    private final char[] chars;
    StringSource(String name){
        this.name = name;
        this.len = name.length();
        this.chars = name.toCharArray();
    }

    /**
     * The index of the next unread character. move can push it outside the string, and read and
     * peek then return NO_CHAR instead of failing.
     */
    protected int index=0;
    
    @Override
    public boolean hasMore(){
        return index < len;
    }

    @Override
    public char read() {
        if(index>=len){
            return NO_CHAR;
        }
        return chars[index++];
    }
    
    @Override
    public char peek(int offset) {
        // Negative offsets look behind the cursor; any position outside the string yields NO_CHAR.
        int location = index+offset;
        if(location < 0 || location >= len){
            return NO_CHAR;
        }
        return chars[location];
    }

    @Override
    public void move(int offset){
        index += offset;
    }

    @Override
    public boolean peek(String str) {
        return name.substring(index).startsWith(str);
    }
    
    @Override
    public boolean read(String str){
        if(!peek(str)){
            return false;
        }
        move(str.length());
        return true;
    }

    @Override
    public boolean read(String str, String ... allowedContinuations) {
        if(!name.substring(index).startsWith(str)){
            return false;
        }
        String continuation = name.substring(index+str.length());
        for(String candidate : allowedContinuations){
            if(continuation.startsWith(candidate)){
                index += str.length();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean readToEnd(String str) {
        // Succeeds only when str equals everything left, leaving the index at the end.
        if(!name.substring(index).equals(str)){
            return false;
        }
        index += str.length();
        return true;
    }
    
    @Override
    public boolean read(char c){
        // Comparing through peek(0) means the end of input reads as NO_CHAR, so only a request for
        // NO_CHAR itself could match there.
        if(peek(0)!=c){
            return false;
        }
        index++;
        return true;
    }
    
    @Override
    public int remaining() {
        return name.length() - index;
    }
    
    @Override
    public String remainder() {
        return name.substring(index);
    }

    @Override
    public String remainder(int len) {
        return name.substring(index, index+len);
    }
    
    @Override
    public Reader getReader() {
        // The reader starts at the current index but does not advance the cursor; consuming input
        // still needs move or read.
        return new CharArrayReader(chars, index, chars.length - index);
    }

    @Override
    public Reader getReader(int skip) {
        return new CharArrayReader(chars, index+skip, chars.length - index - skip);
    }

    @Override
    public String toString() {
        return "StringSource { remaining: " + remainder() + " }";
    }

    @Override
    public String getReadText() {
        // Everything before the cursor, e.g. "eth" after reading three characters of "ethane".
        return name.substring(0, index);
    }
    
    
}
