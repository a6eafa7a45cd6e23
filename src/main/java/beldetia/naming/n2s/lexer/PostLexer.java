/*
 * Rewrites the token list produced by lexing, in place, before it is parsed. A single pass over
 * the list fixes local patterns. It turns bare numbers into carbon chains or (for Japanese) locant
 * lists, drops ignorable tokens, inserts or removes separators, merges neighbouring locant lists,
 * builds bond numbers, and attaches oxidation states and carbon count ranges to their neighbours.
 * Bracket contents are fixed recursively first. After each insertion or removal the index and the
 * previous token are adjusted so the loop resumes at the right token. After the loop, a trailing
 * ion numbering gains an ion ending and a trailing "!EMPTY" token is dropped.
 */
package beldetia.naming.n2s.lexer;

import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.lexer.data.AtomLocant;
import beldetia.naming.n2s.lexer.data.BondNumber;
import beldetia.naming.n2s.lexer.data.BracketToken;
import beldetia.naming.n2s.lexer.data.CarbonCountRange;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.FusionDescriptor;
import beldetia.naming.n2s.lexer.data.Hydro;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.MarkushStr;
import beldetia.naming.n2s.lexer.data.NonStdValenceLocant;
import beldetia.naming.n2s.lexer.data.Number;
import beldetia.naming.n2s.lexer.data.RomanNumber;
import beldetia.naming.n2s.lexer.data.Separator;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.SpecialStr;
import beldetia.naming.n2s.lexer.data.StereoNumber;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.parser.ElementStr;
import beldetia.naming.n2s.parser.RevolutionParser;

import java.util.ArrayList;

/**
 * Does post-lexing fixes
 *
 */
class PostLexer {
    
    
    /** Corrects common issues with the lexical tree */
    static void fix(ArrayList<Token> tokens, boolean dataMining){ 
        // prev is the token handled on the previous pass; some branches reset or reassign it so
        // that the next comparison sees the intended neighbour rather than a token that has just
        // moved.
        Token prev = null;
        NameToStructure.State state = NameToStructure.getState();
        boolean casNames = NameToStructure.getOptions().casNames;
        for(int i = 0; i < tokens.size(); i++){
            Token t = tokens.get(i);

            if(t instanceof BracketToken){
                // The inner list of a bracket is fixed with the same rules, and with the same
                // dataMining flag, before the outer list looks at the bracket.
                fix(((BracketToken)t).inside, dataMining);
            }

            if(t instanceof Number){
                Number n = (Number)t;
                // For example, a number worth 6 followed by "ane" becomes a six-carbon chain
                // structure, while numbers below 5 stay multipliers.
                if(isAlkane(n, tokens, i)){
                    tokens.set(i, makeChain(n.getName(), n.getData()));
                }

                // In Japanese names a bare number may stand for a locant. Example: [3, ",", 5,
                // "-", x] gives locants 3,5 with last = i+2, and the clear leaves
                // [LocantList(3,5), "-", x].
                if("ja".equals(state.language)){
                    if(i+2<tokens.size()){
                        Token next = tokens.get(i+1);
                        Token next2 = tokens.get(i+2);
                        Token prev2 = i < 2 ? null :tokens.get(i-2);

                        if(n.getNumberType() != Number.Type.LATIN &&
                                i+1<tokens.size() &&
                                !n.getName().endsWith("s") &&
                                (next.is("-") || next.is(",") || (next.is(" ") && next2.is("H"))) &&
                                (prev==null || prev.is("-") || prev.is(" ")) &&
                                (!(next2 instanceof SpecialStr) || next2.is("H")) &&
                                !(next2 instanceof LocantList) && !(prev2 instanceof LocantList)){
                            LocantList locants = LocantList.simpleList(new int[]{n.getData()});
                            int last = i;
                            while(last+2 < tokens.size()  &&
                                  tokens.get(last+1).is(",") &&
                                  (tokens.get(last+2) instanceof Number)){
                                last += 2;
                                locants.addLocant(new SimpleLocant(((Number)tokens.get(last)).getData()));
                            }
                            // For [n, " ", "H"] the number and the H become one Hydro token. The
                            // higher index is removed first so the lower index still points at the
                            // space.
                            if(next2.is("H")){
                                tokens.set(i, new Hydro(locants));
                                tokens.remove(last+2); //H
                                tokens.remove(last+1);
                            }
                            else{
                                tokens.set(i, locants);
                            }
                            tokens.subList(i+1, last+1).clear();
                            // t is reloaded so the checks below see the new locant or Hydro token,
                            // not the old Number.
                            t = tokens.get(i);
                        }
                    }
                }
            }
            
            if(t.getValue().endsWith("IGNORE!")){
                // Removing the token and decrementing i makes the token that slides into this
                // index the next one examined.
                if(dataMining && i == tokens.size()-1 && i > 0){
                    //in data mining mode a trailing ignorable token is kept
                    continue;
                }
                else{
                    tokens.remove(i--);
                }
            }

            // A "!rac" marker and the dash after it are both dropped; i-- revisits the token that
            // now sits at this index.
            if(t.isVal("!rac") && tokens.get(i+1).is("-")){
                tokens.remove(i);
                tokens.remove(i);
                i--;
                continue;
            }
            
            //separate hydro scope locants from what follows with '-'
            if(t.getLocantListType() == 12 && i+2<tokens.size()){
                Token next1 = tokens.get(i+1);
                Token next2 = tokens.get(i+2);
                // Four cases are handled. A space before a dash is removed. A space before another
                // list of the same type and stereo flag is merged away, and the merged list is
                // checked again. Any other space becomes a dash. A Str or Number directly after
                // the list gets a dash inserted.
                if(!next1.is("-") && !next1.is(",")){
                    if(next1.is(" ")){
                        if(next2.is("-")){
                            tokens.remove(i+1);
                        }
                        else if((next2 instanceof LocantList) && t.getLocantListType() == next2.getLocantListType() &&
                                ((LocantList)t).isStereo() == ((LocantList)next2).isStereo()){
                            LocantList locants1 = (LocantList)t;
                            LocantList locants2 = (LocantList)next2;
                            locants1.tryAddLocant(locants2);
                            tokens.remove(i+2);
                            tokens.remove(i+1);
                            i--;
                            continue;
                        }
                        else{
                            tokens.set(i+1, new Separator('-'));
                            continue;
                        }
                    }
                    else if(next1 instanceof Str || next1 instanceof Number){
                         tokens.add(i+1, new Separator('-'));
                         continue;
                    }
                }
            }
            
            //move indicated hydrogen in front of the preceding locants
            if(t instanceof Hydro && prev instanceof LocantList && i+1 < tokens.size()){
                // Swaps the pair, e.g. [2,3][4H] ring becomes [4H][2,3] - ring. The dash is
                // inserted only when no separator or Hydro already follows.
                tokens.set(i-1, t);
                tokens.set(i, prev);
                
                Token next = tokens.get(i+1);
                if(!next.is("-") && !next.is(",") && !next.is(" ") && !(next instanceof Hydro)){
                    i++;
                    tokens.add(i, new Separator('-'));
                }
                // Setting prev to the Hydro and stepping back means the moved locant list is
                // examined next with the Hydro as its neighbour, so it is not merged with it.
                prev=t;
                i--;
                continue;
            }
            //merge locant lists separated by a comma
            if(t.is(",") && prev instanceof LocantList){
                // A single space after the comma is skipped before looking for the second list.
                int nextIndex = i+1;
                Token next = tokens.get(nextIndex);
                if(next.is(" ")){
                    nextIndex++;
                    next = tokens.get(nextIndex);
                }
                if(next instanceof LocantList){
                    LocantList locants1 = (LocantList)prev;
                    LocantList locants2 = (LocantList)next;
                    locants1.tryAddLocant(locants2);
                    tokens.remove(nextIndex);
                    tokens.remove(i);
                    // The two lists are now one token at i-1; stepping back two, with prev
                    // cleared, re-examines it without comparing it to its own predecessor.
                    i-=2;
                    prev=null;
                    continue;
                }
            }
            //separate locants from a following bracket
            if(t instanceof BracketToken && prev instanceof LocantList){
                // The dash goes before the bracket, and i++ keeps i pointing at the bracket
                // itself.
                tokens.add(i++, new Separator('-'));
            }

            if("[ANNULENE]".equals(t.getValue())){
                // A "benz" token four places before the annulene token is swapped for the "benzo"
                // structure.
                if(i >= 4 && tokens.get(i-4).getName().equals("benz")){
                    tokens.set(i-4, StructureToken.create("benzo", NewStructureLexer.getValue("benzo")));
                }
            }
            //combine adjacent locant lists
            if(t instanceof LocantList && prev instanceof LocantList){
                LocantList l1 = (LocantList)prev;
                LocantList l2 = (LocantList)t;
                Locant ll1 = l1.getLocant(l1.size()-1);
                // If the last locant of the first list is an atom locant that accepts the second
                // list as its index, the second list is absorbed and removed.
                if((ll1 instanceof AtomLocant)){
                   AtomLocant al = (AtomLocant)ll1;
                   if(al.setLocantIndex(l2)){
                       tokens.remove(i);
                       i--;
                       continue;
                   }
                }
                if(l2.hasLocant() && l2.getLocant(0) instanceof StereoNumber){//(4R*)
                    // A lone stereo descriptor takes a copy of the previous list's last locant. It
                    // is then moved before that list with a dash between them. The index steps
                    // past the original list, which is not revisited.
                    if(l2.size() == 1){
                        StereoNumber n = (StereoNumber)l2.getLocant(0).clone();
                        n.setLocant(l1.getLocant(l1.size()-1));
                        l2.getLocantsList().set(0,n);
                        tokens.remove(i);
                        tokens.add(i-1, l2);
                        tokens.add(i, new Separator('-'));
                        i++;
                        continue;
                    }
                    else{
                        // Several stereo descriptors after a list are only accepted when
                        // stereochemistry ambiguity is allowed. The last locant of the first list
                        // is dropped (unless it is the only one), the stereo list is removed, and
                        // the bond check below still runs.
                        if(!Ambiguity.stereochemistry.allow()){
                            throw new RuntimeException("Unsupported CAS stereochemistry");
                        }
                        if(l1.size() > 1){
                            l1.removeLocant(l1.size()-1);
                        }
                        tokens.remove(i);
                        i--;
                    }
                }
                Locant ll2 = l2.getSingleLocant();
                // Two simple locants in a row form a bond. For example, lists (1,2) and (3) become
                // (1, BondNumber 2-3), and the second list is removed.
                if(ll2!=null && ll1 instanceof SimpleLocant){
                    SimpleLocant bondNumberStart = (SimpleLocant)ll1;
                    
                    BondNumber bond = new BondNumber(bondNumberStart, (SimpleLocant)ll2);
                    l1.changeLastLocant(bond);
                    tokens.remove(i);
                    i--;
                    continue;
                }
            }

            if(!casNames && t.is(",")){
                //this is not used for non-cas names => something has gone wrong
                throw new RuntimeException("Comma found when cas names are disabled");
            }
            //attach the oxidation state to the preceding element
            if(t instanceof RomanNumber && prev instanceof ElementStr){
                // For example, an element token followed by a Roman numeral stores the numeral as
                // its oxidation state, and the numeral token disappears.
                ElementStr e = (ElementStr)prev;
                e.setOxidationState((RomanNumber)t);
                tokens.remove(i);
                i--;
            }

            if(isOrtho(t, i, tokens)){
                //a standalone 'o' is read as the ortho locant 2
                tokens.set(i, t = LocantList.create(new SimpleLocant(2, true)));
            }
            //spiro [4,5] -> spiro[4,5]
            if(t.is("spiro") && i+1 < tokens.size() && tokens.get(i+1).is(" ")){
                // i-- makes this spiro token be checked again, so a run of spaces after it is
                // removed one by one.
                tokens.remove(i+1);
                i--;
            }

            //attach a carbon count range to the following Markush string
            if(t instanceof CarbonCountRange){
                // One space or dash between the range and the Markush string is skipped. The range
                // and that separator are removed, and a dash directly before the range is removed
                // too.
                int next = i+1;
                if(next < tokens.size() && (tokens.get(next).is(" ") || tokens.get(next).is("-")) ){
                    next++;
                }
                if(next < tokens.size() && (tokens.get(next) instanceof MarkushStr)){
                    ((MarkushStr)tokens.get(next)).setRange((CarbonCountRange)t);
                    for(int r=i; r<next; r++){
                        tokens.remove(i);
                    }
                    if(i>0 && tokens.get(i-1).is("-")){
                        tokens.remove(i-1);
                        i--;
                    }
                    i--;
                }
            }

            prev=t;
        }
        
        Token last = tokens.isEmpty() ? null : tokens.get(tokens.size()-1);
        // Only lists of locant list type 4, or brackets whose toNumbering gives such a list,
        // count. A one-token list is never extended.
        if(tokens.size() > 1 && isIonNumbering(last)){
            //trailing ion numbering implies an ion ending
            tokens.add(new Separator(' '));
            tokens.add(new EndingToken("ion", "[ION]"));
        }
        
        if(last != null && last.is("carbon") && tokens.size() > 1 && tokens.get(tokens.size()-2).is(" ")){
            throw new RuntimeException("Not a name");  //"the carbon"
        }
        
        // The "!EMPTY" marker is only dropped when it is the final token.
        if(last!=null && last.getValue().equals("!EMPTY")){
            tokens.remove(tokens.size()-1);
        }
    }
    
    /**
     * An "o" counts as ortho only at the start of the list or directly after a space or dash.
     */
    private static boolean isOrtho(Token t, int i, ArrayList<Token> tokens){
        if(t.is("o")){
            if(i==0){
                return true;
            }
            else if(i>0){
                Token before = tokens.get(i-1);
                if(before.is(" ") || before.is("-")){
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the number token denotes an alkane chain rather than a multiplier */
    private static boolean isAlkane(Number n, ArrayList<Token> tokens, int index){
        // The checks run in order and the first match decides. Numbers below 5, Latin numbers and
        // names ending in "kis" are always kept as multipliers.
        if(n.getData()<5){
            return false;
        }

        if(n.getNumberType() == Number.Type.LATIN){
            return false;
        }
        if(n.getName().endsWith("kis")){
            return false;
        }

        // A number that is the last token has nothing to multiply, so it is read as a chain.
        if(index == tokens.size()-1){//empty suffix
            return true;
        }
        Token nextToken = tokens.get(index+1);
        Token nextToken2 = index+2<tokens.size() ? tokens.get(index+2) : null;
        // nextToken2 skips over one space so that a following locant list or number is found
        // across it.
        if(nextToken2!=null && nextToken2.is(" ")){//space in-between
            nextToken2 = index+3<tokens.size() ? tokens.get(index+3) : null;
        }
        if(nextToken.is("an") || nextToken.is("ane")){
            return true;
        }
        if(nextToken.is("cyclo")){
            return false;
        }
        if(nextToken.is("hydro")){
            return false;
        }
        if(nextToken.getValue().startsWith("!POLY_")){
            return false;
        }
        
        if((nextToken instanceof FusionDescriptor)){
            return true;
        }

        // A dash and an ending after the number mean a chain, unless the token before the dash is
        // a locant list of 5 or more, a stereo list, or one starting with a non-standard valence
        // locant.
        if(RevolutionParser.isEnding(nextToken) && index>=1 && tokens.get(index-1).is("-")){
            Token prev = tokens.get(index-2);
            if(!(prev instanceof LocantList)){
                return true;
            }
            else{
                LocantList locants = (LocantList)prev;
                if(locants.size() < 5
                        && !(locants.getLocant(0) instanceof NonStdValenceLocant)
                        && !locants.isStereo()){
                    return true;
                }
            }
        }
        if(nextToken.getName()==null || nextToken.getName().length()==0){
            return false;
        }


        char next = nextToken.getName().charAt(0);
        char last = n.getName().charAt(n.getName().length()-1);


        // A number name ending in 'a' before a name not starting with '-' is a multiplier. This
        // also holds when the next token is a number worth 5 or more that is near the end or
        // followed by "yl".
        if(last == 'a' && next !='-' && (!(nextToken instanceof Number) ||
                ((Number)nextToken).getData() >= 5 &&
                (index >= tokens.size()-2 || tokens.get(index+2).is("yl")))){
            return false;
        }

        // A name starting with '-' makes a chain only when the token after it, past one space, is
        // a locant list or a number.
        if(next =='-'){
            return nextToken2 instanceof LocantList || nextToken2 instanceof Number;
        }
        // For suffixes starting with a vowel, a fixed set of suffixes and preceding tokens (cyclo,
        // number, bracket, parent-less tokens) decide for a chain. Otherwise the result is false.
        if(next == 'a' || next == 'o'){
            if(nextToken.is("al") || nextToken.is("aldehyde") || nextToken.is("amide") || nextToken.is("amino")){
                return true;
            }
            if(nextToken.is("oxy") || nextToken.is("oic acid") || nextToken.is("oate") || nextToken.is("oyl")){
                return true;
            }
            if(index>=1){
                final Token before = tokens.get(index-1);

                if(before.is("cyclo") ){
                    return true;
                }

                if(nextToken.is("-") || RevolutionParser.isEnding(nextToken) ||
                        (nextToken instanceof Number && RevolutionParser.isEnding(nextToken2) ) ){
                    if(before instanceof Number){
                        return true;
                    }
                    if(before instanceof BracketToken){
                        return true;
                    }
                    if((nextToken.is("al") || nextToken.is("amine") || nextToken.is("ol"))
                            && (RevolutionParser.cannotBeParent(before) || before instanceof EndingToken ||
                            before.getName().endsWith("o"))){
                        return true;
                    }
                    if(before.is(" ") && nextToken.is("ol") && nextToken2 != null && nextToken2.is("ester")){
                        return true;
                    }
                }
            }

            // A name of just the number and an ending is a chain.
            if(tokens.size()==2 && (RevolutionParser.isEnding(nextToken))){
                return true;
            }

            return false;
        }
        // Any other following token that begins with a consonant means a chain.
        return true;
    }

    /** Builds a carbon chain structure of the given length with numbered locants */
    private static Str makeChain(String name, int len){
        // Example: len 3 gives "CCC |$loc1,1;2;3,loc2$|". For len 5 only, ",defConA" is added
        // before ",loc2$|".
        StringBuilder struc = new StringBuilder();
        int i=len;
        while(--i>=0){
            struc.append("C");
        }
        struc.append(" |$loc1,");
        int j=0;
        while(++j<=len){
            if(j>1){
                struc.append(';');
            }
            struc.append(Integer.toString(j));
        }
        if(len==5){
            struc.append(",defConA");
        }
        struc.append(",loc2$|");
        return StructureToken.create(name, struc.toString());
    }

    public static boolean canBeValidName(ArrayList<Token> tokenList, boolean dataMining) {
        // An empty list is never valid. Otherwise the name is rejected only when its last token's
        // name plus 'a' has a lexer value ending in "*".
        if (tokenList.isEmpty()) {
            return false;
        }
        Token lastToken = tokenList.get(tokenList.size() - 1);
        String name = lastToken.getName();
        String value = NewStructureLexer.getValue(name + 'a');
        return value == null || !value.endsWith("*");
    }

    private static boolean isIonNumbering(Token token){
        // The locant list type is only checked when the token is a locant list or a bracket; any
        // other token, or null, gives false.
        LocantList numbering = null;
        if(token instanceof LocantList){
            numbering = (LocantList)token;
        }
        if(token instanceof BracketToken){
            numbering = ((BracketToken)token).toNumbering();
        }
        return numbering != null && numbering.getLocantListType() == 4;
    }

}
