/*
 * Splits document text into words, keeps a sliding window of them with their character positions,
 * and tries to turn the longest run of leading words into a molecule, through InChI, SMILES or
 * name-to-structure conversion, collecting the results in hits. Text enters through putChunk or
 * putWord, which feed putWordSplit; that appends to the parallel words and positions lists and
 * calls process once the window is full. processAll drains the window, so a caller needs it after
 * the last chunk for trailing words to be handled. process grows a candidate phrase word by word,
 * keeps the longest successful conversion and uses the parsed-prefix length recorded during
 * importRawNameNoCorrect to decide when to stop; otherwise it tries separator, bracket and colon
 * rewrites or emits the first word as a non-hit. Three sentinel molecules mark split names, common
 * words and prefixes and are recognised only by identity.
 */
package beldetia.naming.document;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2SOptions;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.PeptideConverter;
import beldetia.naming.n2s.TermDictionaryConverter;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.dictionaries.Blacklist;
import beldetia.naming.n2s.dictionaries.NameCategorizer;
import beldetia.naming.s2n.Util;
import beldetia.naming.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Extracts chemical name-like tokens in a document.
 * 
 */
public class Extractor {
  
  /**
   * Static count of name-to-structure attempts across all instances, incremented in
   * importRawNameNoCorrect and never reset here.
   */
  static int calls = 0;
  public final D2SOptions options;
  /**
   * When false, addNonHit drops unconverted words, so hits then holds only Hit objects.
   */
  boolean wantNonHits;
  /**
   * Set by putWords for the pieces after the first of a word split at ';', '/' or '·', and copied
   * into each Token created meanwhile; putWord clears it once the whole word has been fed.
   */
  boolean nonSeparatedToken = false;
  /**
   * OCR correction is done in importRawName in up to three passes, not by the name converter.
   */
  boolean correctOCRerrors;

  public Extractor(boolean wantNonHits, D2SOptions options) {
    this.wantNonHits = wantNonHits;
    // The constructor changes the passed options object: it reads ocrCorrection and then switches
    // it off in n2sOptions, which every holder of that object sees.
    this.correctOCRerrors = options.n2sOptions.ocrCorrection;
    // We do our own corrections
    options.n2sOptions.ocrCorrection = false;
    this.options = options;
    // Plural stripping in importName is on unless specificOnly is set; acceptPlurals can override
    // it later.
    this.acceptPlurals = ! options.n2sOptions.specificOnly;
  }

  /**
   * Output in document order; handleAdjacent may remove or replace the last entry after it was
   * added.
   */
  public ArrayList<Token> hits = new ArrayList<>();

  /**
   * Refreshed from the converter state after every conversion attempt, and also passed to term
   * dictionary lookups.
   */
  private boolean optimizePrefixes = true;
  /**
   * Number of buffered words that makes putWordSplit run process: 30 while prefix optimisation is
   * on, 3 otherwise.
   */
  private int windowLength() {
    return optimizePrefixes ? 30 : 3;
  }

  /**
   * Index i of positions belongs to index i of words; a position is null when unknown, as for
   * putChunk without offsets, hard separators and the extra ';' from putWord.
   */
  private final LinkedList<String> words = new LinkedList<>();
  private final LinkedList<Position> positions = new LinkedList<>();
  private static final String hardDelims = "、和制备或";
  private static final String whitespace = " \t\n\r\f\u00A0　";
  private static final String delims = whitespace + hardDelims;
  
  /**
   * Delimiters are discarded and words get no positions, so process rebuilds source text with
   * single spaces.
   */
  public void putChunk(String chunk) {
    StringTokenizer st = new StringTokenizer(chunk, delims);
    while(st.hasMoreElements()) {
      String word = st.nextToken();
      putWord(word, (Position)null);
    }
  }
  
  public static boolean isWhitespace(char c) {
    return whitespace.indexOf(c)!=-1;
  }
  
  /**
   * Marker inserted for each hard delimiter; process stops extending a phrase when it reaches it.
   */
  private static final String hardSeparator  = new String("\u00A4");
  
  /**
   * Offsets are document positions; gap is the difference between the offset span and the
   * untrimmed chunk length. Example: chunk "ab cd" at 0..7 gives gap 2, "ab" gets 0-4 (end
   * includes the gap) and "cd", after the space at 2 moved position to 3, gets 5-7, since every
   * word after the first is shifted by gap.
   */
  void putChunk(String chunk, int startPosition, int endPosition) {
    int position = startPosition;
    int gap = endPosition - startPosition - chunk.length();
    while(!chunk.isEmpty() && isWhitespace(chunk.charAt(chunk.length()-1))) {
      chunk = chunk.substring(0, chunk.length()-1);
      --endPosition;
    }
    // Delimiters are returned as tokens so each one advances position by one character.
    StringTokenizer st = new StringTokenizer(chunk, delims, true);
    while(st.hasMoreElements()) {
      String word = st.nextToken();
      if(word.length()==1 && delims.indexOf(word.charAt(0))!=-1) {
        ++position;
        if(hardDelims.indexOf(word.charAt(0))!=-1) {
          // We don't allow parse across hard separators
          words.addLast(hardSeparator);
          positions.addLast(null);
        }
        continue;
      }
      int start = position;
      if(position != startPosition) {
        start += gap;
      }
      int end = position + word.length() + gap;
      putWord(word, start, end);
      position += word.length();
    }
  }
  
  
  /**
   * Characters at which putWord cuts a word into pieces unless strictStructureFormats is set.
   */
  private static final Pattern wordSplitter = Pattern.compile("[;/·]");

  /**
   * Character range of a word; end -1 means the end is unknown, and splitWord marks a piece cut
   * from a larger word, which handleAdjacent will not merge.
   */
  public static class Position {
    public final int start;
    final int end;
    final boolean splitWord;

    public Position(int start) {
      this(start, -1);
    }

    Position(int start, int end) {
      this(start, end, false);
    }

    Position(int start, int end, boolean splitWord) {
      // Any end before start is rejected except the -1 marker.
      if(end<start && end!=-1) {
        throw new IllegalArgumentException(
            String.format("start=%d end=%d", start, end));
      }
      this.start = start;
      this.end = end;
      this.splitWord = splitWord;
    }

    /**
     * The result has an unknown end and loses the splitWord flag.
     */
    Position advanceStart(int step) {
      return new Position(start + step);
    }

    /**
     * Narrows the range from both sides, e.g. 10-20 with (4, 1) gives 14-19; an unknown end stays
     * unknown.
     */
    Position subPosition(int addStart, int removeEnd) {
      assert(addStart>=0 && removeEnd >=0);
      if(end==-1) {
        return new Position(start+addStart);
      } else {
        return new Position(start+addStart, end-removeEnd);
      }
    }

    @Override
    public String toString() {
      if(end>0) {
        return start + "-" + end;
      }
      return Integer.toString(start);
    }
  }
  
  /**
   * endPosition must be at least startPosition, or -1, or Position throws.
   */
  public void putWord(String word, int startPosition, int endPosition) {
    putWord(word, new Position(startPosition, endPosition));
  }
  
  public void putWord(String word, Position position) {
    // Words with '&' (possible HTML entity) or starting with InChI= are passed whole, as their ';'
    // and '/' belong to the text.
    if (word.indexOf('&') == -1 && !word.startsWith("InChI=")) {
      String[] words;
      if(options.strictStructureFormats) {
        words = new String[] { word };
      } else {
        words = wordSplitter.split(word);
      }
      // Stereo and sign descriptors such as R/S contain '/' and must not be cut apart.
      if ((word.contains("R/S") || word.contains("E/Z") || word.contains("A/-") || word.contains("/-/")) &&
          words.length > 1)
        words = new String[] { word };
      // A single piece of the full length means no separator was found; "abc;" splits to the
      // single piece "abc" of length 3, so it takes the putWords branch and then gets the separate
      // ';' below.
      if (words.length == 1 && words[0].length() == word.length()) {
        putWordSplit(word, position);
      } else {
        putWords(word, words, position);
        // Add ; so that InChi at the end is parsed correctly
        if (word.endsWith(";")) {
          putWordSplit(";", null);
        }
      }
      nonSeparatedToken = false;
    } else {
      putWordSplit(word, position);
    }
  }

  /**
   * Splitting needs exact offsets: when the known span differs from the word length, a multi-piece
   * word is dropped and only logged.
   */
  private void putWords(String word, String[] words, Position position) {
    if(word.length() != position.end-position.start && words.length > 1 && position.end!=-1) {
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("Ignoring '" + word + "' because location can't be determined precisely");
      }
      return;
    }
    int posSeparator = -1;
    // posSeparator is the index in word of the separator before piece i: it starts at -1, so after
    // a first piece of length 3 it is 3, the separator's index. Example "ab/cd" at 10-15: "ab"
    // 10-12, the window is drained, "/" becomes 12-13, and "cd" 13-15 is marked as split.
    for (int i = 0; i < words.length; i++) {
      if (i > 0) {
        // Drains the window so text before the separator is converted before the separator and the
        // next piece arrive.
        processAll();
        nonSeparatedToken = true;
        int start = position.start + words[i - 1].length();
        int end = start + 1;
        Position separatorPosition = new Position(start, end);
        putWordSplit(word.charAt(posSeparator) + "", separatorPosition);
        position = new Position(start + 1);
      }
      putWordSplit(words[i], new Position(position.start, position.start + words[i].length(), i > 0));
      posSeparator += words[i].length() + 1;
    }
  }

  /**
   * A ';' is a hard boundary: the window is drained before it enters and again right after, so no
   * phrase joins words across it.
   */
  void putWordSplit(String word, Position position) {
    word = trimControlChars(word);
    if (word.length() == 0) {
      return;
    }
    if (";".equals(word)) {
      processAll();
    }
    words.addLast(word);
    positions.addLast(position);
    // Each process call consumes at least one leading word, so the buffer shrinks back below the
    // window size.
    if (words.size() >= windowLength()) {
      process();
    }
    if (";".equals(word)) {
      processAll();
    }
  }

  private String trimControlChars(String word) {
    for (int i = word.length(); --i >= 0;) {
      if (Character.getType(word.charAt(i)) != Character.CONTROL) {
        return word.substring(0, i + 1);
      }
    }
    return "";
  }

  public void processAll() {
    process(0);
  }

  /**
   * Repeats single steps until at most window words remain; processAll uses 0 to empty the buffer.
   */
  void process(int window) {
    while (words.size() > window) {
      process();
    }
  }
  
  void addNonHit(String word) {
    if(!wantNonHits) {
      return;
    }
    // Non-hits carry no position.
    hits.add(new Token(word, nonSeparatedToken));
  }

  /**
   * Set when the word just emitted as a non-hit is "cyclic"; the next process call then stops
   * before converting anything, so the following word cannot start a phrase unless a separator
   * rewrite applies.
   */
  private boolean ignoreNext = false;
  
  void addHit(String word, String name, Molecule m, Position position) {
    // With ignoreAdjacent or mergeAdjacent, a hit adjacent to the previous hit is handled there
    // and not added here.
    if ((options.ignoreAdjacent || options.mergeAdjacent) && handleAdjacent(word, name, m, position)) {
      return;
    }
    Object match = m.properties().getObject("match");
    // A "match" property on the molecule replaces both the source text and the name.
    if (match != null) {
      word = name = (String) match;
    }
    if (dbg)
      dbg("Hit: " + word + " @@ " + name + " -> " + Util.getDictionarySmiles(m));
    hits.add(new Hit(word, nonSeparatedToken, name, m, position));
  }

  // Drops, or merges into one term, a hit directly following the previous hit
  private boolean handleAdjacent(String word, String name, Molecule m, Position position) {
    // All conditions must hold: the previous token is a Hit, the new start is one character after
    // it, the word starts with the converted name, and the word was not cut by wordSplitter. The
    // previous hit is then removed; with mergeAdjacent a combined hit replaces it, otherwise both
    // hits are gone.
    if (hits.isEmpty()) {
      return false;
    }
    Token previousToken = hits.get(hits.size() - 1);
    if (!(previousToken instanceof Hit)) {
      return false;
    }
    Hit previousHit = (Hit) previousToken;
    if (!isAdjacent(previousHit, position)) {
      return false;
    }
    if (!word.startsWith(name)) {
      return false;
    }
    if (position.splitWord) {
      return false;
    }
    hits.remove(hits.size()-1);
    if (options.mergeAdjacent) {
      String fullName = previousHit.name + " " + name;
      Position mergedPosition = new Position(previousHit.position.start, position.end);
      hits.add(new Hit(previousHit.text + " " + word, false, fullName, 
                       TermDictionaryConverter.makeTermMol(fullName), mergedPosition));
    }
    return true;
  }

  private boolean isAdjacent(Hit previousHit, Position position) {
    // Example: a previous hit starting at 10 with name "benzene" ends at 17, so a hit starting at
    // 18, one separator later, is adjacent; the name length is used, not the stored end.
    int end = previousHit.position.start + previousHit.name.length();
    return end+1 == position.start;
  }
    
  /**
   * Longest parsed prefix seen during the current process call; lastPrefixParsed holds the one for
   * the current candidate and is null when none was recorded.
   */
  String bestPrefixParsed = "";
  String lastPrefixParsed = "";
  
  void process() {
    // Trivial words and runs of four or more numbers are consumed without any conversion.
    if (skipObvious()) {
      return;
    }
    String bestWord = null;
    int bestI = -1;
    Molecule bestM = null;
    String word = null;
    String trimmed = null;
    StringBuilder sourceText = null;
    boolean noSpace = false;
    bestPrefixParsed = "";
    // word is the HTML-decoded candidate sent to conversion; sourceText is the raw text kept for
    // the hit, padded so its length follows document offsets.
    for (int i = 0; i < words.size(); i++) {
      if(ignoreNext) {
        ignoreNext = false;
        break;
      }
      String lastWord = words.get(i);
      if (Objects.equals(lastWord, hardSeparator) || isForbiddenWord(lastWord)) {
        break;
      }
      // With substrates disabled, reaching such a word discards any result so far and the first
      // word goes to the no-result branch.
      if(!options.enableSubstrates && (lastWord.startsWith("reductase")||lastWord.startsWith("protease"))) {
        bestWord = null;
        break;
      }
      String decodedLastWord = NameStandardizer.decodeHTML(lastWord);
      if (word == null) {
        sourceText = new StringBuilder(lastWord);
        word = decodedLastWord;
      } else {
        Position startPos = positions.get(0);
        Position curPos = positions.get(i);
        if(startPos==null) {
          if(!noSpace) {
            sourceText.append(' ');
          }
        } else {
          // Pads by the offset difference: first word "sodium" at 100 and current word at 107 give
          // desiredLength 7, so one space is added; after a removed hyphen the padding still
          // follows offsets while word is joined without a space.
          int desiredLength = curPos.start - startPos.start;
          while(sourceText.length() < desiredLength) {
            sourceText.append(' ');
          }
        }
        sourceText.append(lastWord);
        word += (noSpace ? "" : " ") + decodedLastWord;
      }
      noSpace = false;
      String previousTrimmed = trimmed;
      // When the added word disappears in trimming, the candidate equals the previous one and is
      // not converted again.
      trimmed = trimWord(word, false);
      if(trimmed.startsWith("- ")) {
        break;
      }
      if (trimmed.equals(previousTrimmed)) {
        continue;
      }
      // Reset so that only prefixes recorded while converting this candidate are seen below.
      lastPrefixParsed = null;
      Molecule m = importName(trimmed);
      if (dbg) {
        debugResult(trimmed, m);
      }
      // A common word ends the phrase, while a prefix keeps extending since later words may
      // complete the name; both discard any earlier success.
      if (m == commonWord || m == prefix) {
        bestWord = null;
        if (m != prefix) {
          break;
        }
        continue;
      }
      // If we have a result then we can ignore the won't parse heuristics
      if (lastPrefixParsed != null) {
        // The recorded prefix may lack leading characters that trimming removed; prepending what
        // precedes its first occurrence anchors it to the candidate, e.g. "(2-chloro" for prefix
        // "2-chloro".
        int start = word.indexOf(lastPrefixParsed);
        if (start > 0) {
          lastPrefixParsed = word.substring(0, start) + lastPrefixParsed;
        }
        if (!lastPrefixParsed.isEmpty()) {
          // The same parsed prefix as a shorter candidate means the new word added nothing, so
          // extending stops.
          if (lastPrefixParsed.equals(bestPrefixParsed)) {
            break;
          } else if (lastPrefixParsed.length() > bestPrefixParsed.length()) {
            int prefiouxPrefixParsedLength = bestPrefixParsed.length();
            bestPrefixParsed = lastPrefixParsed;
            // After progress the phrase keeps growing when conversion failed, when it would
            // replace an unambiguous result with an ambiguous one, or when the growth was just the
            // article " an".
            if(failed(m)) {
              continue;
            } else if (isNonAmbiguous(bestM) && !isNonAmbiguous(m)) {
              continue;
            }
            if(addsCommonArticle(lastPrefixParsed, prefiouxPrefixParsedLength)) {
              continue;
            }
          }
        }
      }
      if (m != null) {
        if(m == splitName) {
          // The converter's unknown token sat right before the trailing '-', so the hyphen is
          // dropped and the next word is joined without a space.
          word = word.substring(0, word.length()-1);
          noSpace = true;
          continue;
        } else {
          // Longest success so far; extending goes on unless the candidate ended with ';' or was
          // an InChI.
          bestWord = sourceText.toString();
          bestI = i;
          bestM = m;
          if (trimmed.endsWith(";")) {
            if (bestWord.endsWith(";")) {
              bestWord = bestWord.substring(0, bestWord.length() - 1);
            }
            break;
          }
          if (m.properties().getObject("type") == "InChI") {
            break;
          } else {
            continue;
          }
        }
      }
      // rewriteColon splits the first word at an inner colon into three words, and i = -1 restarts
      // the loop at index 0 with a fresh candidate.
      if (rewriteColon()) {
        word = null;
        sourceText = null;
        i = -1;
      } else if (word.endsWith("-")) {
        word = word.substring(0, word.length() - 1);
        noSpace = true;
      } else if (optimizePrefixes && !lastWord.equals("l")) // l-Histidine.
        break;
    }
    if (bestWord == null) {
      // A separator or bracket rewrite has already consumed the first word and added its hits.
      if(rewriteSeparators()) {
        return;
      }
      String nameCandidate = bestPrefixParsed;
      // With discover on, a long name-like parsed prefix becomes a candidate hit, while only the
      // first word is consumed.
      if (options.discover && nameCandidate.length() > 20
          && NameCategorizer.looksLikeName(nameCandidate)) {
        words.removeFirst();
        Position position = positions.removeFirst();
        Molecule m = new Molecule();
        m.setName(bestPrefixParsed);
        m.setProperty("type", "candidate");
        addHit(bestPrefixParsed, bestPrefixParsed, m, position);
      } else {
        String previousWord = words.removeFirst();
        // Otherwise the first word becomes a non-hit.
        ignoreNext = previousWord.equals("cyclic"); 
        addNonHit(previousWord);
        positions.removeFirst();
      }
    } else {
      Position position = positions.get(0);
      // A leading compound number such as "3 " or "(12a) " is removed, and the rest replaces the
      // result only when it converts to a real molecule, moving the start by its index.
      String fixed = removeSuspiciousNumber(bestWord);
      if(fixed != null) {
        fixed = trimWord(fixed, false);
        Molecule m = importName(fixed);
        if(!failed(m) && m != commonWord) {
          int index = bestWord.indexOf(fixed);
          if(index > 0) {
            position = position.advanceStart(index);
          }
          bestM = m;
          bestWord = fixed;
        }
      }
      String finalWord = trimWord(bestWord, true);
      // SKIPPED_CHARS counts leading characters of the name that the converter did not use, and
      // they are cut from the final name.
      Integer skippedCharsProperty = (Integer)bestM.getPropertyObject("SKIPPED_CHARS");
      int skippedChars = skippedCharsProperty == null ? 0 : skippedCharsProperty;
      finalWord = finalWord.substring(skippedChars);
      // The range runs from the first word's start, possibly advanced, to the end of the last
      // consumed word.
      Position finalPosition = position == null ? null : 
        new Position(position.start, positions.get(bestI).end, position.splitWord);
      addHit(bestWord, finalWord, bestM, finalPosition);
      // Consumes words 0 through bestI, the ones the hit covers.
      for (int i = 0; i <= bestI; i++) {
        words.removeFirst();
        positions.removeFirst();
      }
    }
  }

  private boolean addsCommonArticle(String currentParsed, int previousParsedLength) {
    // True only when the prefix grew by exactly three characters ending in " an", e.g. from
    // "oxide" to "oxide an".
    int added = currentParsed.length() - previousParsedLength;
    switch(added) {
    case 3:
      if(currentParsed.endsWith(" an")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Exact, case-sensitive words that end a phrase in process.
   */
  private boolean isForbiddenWord(String word) {
    if(word.equals("all")) {
      return true;
    }
    if(word.equals("but")) {
      return true;
    }
    return false;
  }

  private boolean isNonAmbiguous(Molecule m) {
    // A missing molecule or one with the Ambiguous property is not unambiguous.
    if(m == null) {
      return false;
    }
    if(m.properties().getObject("Ambiguous") != null) {
      return false;
    }
    return true;
  }

  /**
   * Accepts digits, an optional single letter, optional surrounding parentheses, then a space, and
   * returns the rest unless it starts with '-'. Examples: "3 benzene" gives "benzene", "(12a)
   * toluene" gives "toluene", and "benzene", "(x) y" and an all-digit word give null.
   */
  private String removeSuspiciousNumber(String bestWord) {
    int end = 0;
    char close = 0;
    if(bestWord.startsWith("(")) {
      ++end;
      close = ')';
    }
    while(isDigit(bestWord.charAt(end))) {
      ++end;
      if(end==bestWord.length()) {
        return null;
      }
    }
    if(end==0 || close != 0 && end==1) {
      return null;
    }
    if(Character.isLetter(bestWord.charAt(end))) {
      ++end;
      if(end==bestWord.length()) {
        return null;
      }
    }
    if(close != 0 && (bestWord.charAt(end)!=close || ++end==bestWord.length())) {
      return null;
    }
    if(bestWord.charAt(end) != ' ') {
      return null;
    }
    if(end + 1 <= bestWord.length() && bestWord.charAt(end + 1) != '-') {
      return bestWord.substring(end + 1);
    }
    return null;
  }

  private boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }
  
  // Heuristics to correct incorrect parse eventually
  private boolean skipObvious() {
    return skipTrivialWord() || skipListOfNumbers();
  }
  
  /**
   * Checked only against the first buffered word, exactly and case-sensitively.
   */
  private static final HashSet<String> trivialWords = new HashSet<String>(Arrays.asList(new String[] {
      "A", "a", "added", "an", "and", "as", "at", "be", "by", "for", 
      "from", "have", "I", "in", "it", "not", "of", "that", "The", "the",
      "this", "to", "under", "was", "were", "which", "with", "g", "°C", "/"
  }));
  
  private boolean skipTrivialWord() {
    String word = words.get(0);
    if(trivialWords.contains(word)) {
      words.removeFirst();
      positions.removeFirst();
      return true;
    }
    return false;
  }

  private boolean skipListOfNumbers() {
    // Example: "1 2 3 4 benzene" drops the four numbers, while "1 2 3 benzene" is left to normal
    // processing.
    int i = 0;
    for (; i < words.size(); ++i) {
      String word = words.get(i);
      if(!isNumber(word)) {
        break;
      }
    }
    if(i<=3) {
      return false;
    }
    for(int j=0; j<i; ++j) {
      words.removeFirst();
      positions.removeFirst();
      continue;
    }
    return true;
  }

  private boolean isNumber(String string) {
    for(int i=string.length(); --i >=0; ) {
      char c = string.charAt(i);
      if(c<'0' || c >'9') {
        return false;
      }
    }
    return true;
  }
  
  private boolean rewriteColon() {
    // Example: "name:other" at 50-60 becomes "name" 50-54, ":" 54-55 and "other" 55-60; a colon at
    // index 0 or at the end is left alone.
    String word = words.get(0);
    int colon = word.indexOf(':');
    if (colon <= 0 || colon == word.length() - 1) {
      return false;
    }
    String first = word.substring(0, colon);
    String second = word.substring(colon + 1);
    Position pos = positions.get(0);
    words.set(0, first);
    positions.set(0, new Position(pos.start, pos.start + colon));
    words.add(1, ":");
    positions.add(1, new Position(pos.start + colon, pos.start + colon + 1));
    words.add(2, second);
    positions.add(2, new Position(pos.start + colon + 1, pos.end));
    return true;
  }

  private static final Pattern separators = Pattern.compile("[-,]");
  /**
   * Sentinel results of importRawNameNoCorrect and importName, recognised only by reference.
   */
  private final static Molecule splitName;
  private final static Molecule commonWord;
  private final static Molecule prefix;
  
  private boolean rewriteSeparators() {
    // Tried in order and the first success wins; only the fullwidth comma allows systematic names
    // in the parts.
    return rewriteSeparator(',') 
        || rewriteSeparator('，', true)
        || rewriteSeparator('-')
        || rewriteBrackets()
        ;
  }

  // Reports a non-systematic name in trailing brackets, e.g. "xyz(name)"
  private boolean rewriteBrackets() {
    // Uses the first '(' and the final ')': "abc(def)" at 0-8 gives subPosition(4, 1), that is
    // "def" at 4-7.
    String word = words.get(0);
    int len = word.length();
    if(word.charAt(len-1) != ')') {
      return false;
    }
    int start = word.indexOf('(');
    if(start == -1) {
      return false;
    }
    String subWord = word.substring(start+1, len-1);
    Molecule m = convertNonSystematicName(subWord);
    if(m == null) {
      return false;
    }
    Position pos = positions.get(0);
    pos = pos.subPosition(start+1, 1);
    addHit(subWord, subWord, m, pos);
    words.removeFirst();
    positions.removeFirst();
    return true;
  }
  
  private boolean rewriteSeparator(char separator) {
    return rewriteSeparator(separator, false);
  }
  
  private static boolean isTrailingWord(String word) {
    // Example: "benzene-derived" splits into two parts, and the hit "benzene" ends before the
    // separator.
    return word.endsWith("ed");
  }
  
  private boolean rewriteSeparator(char separator, boolean allowSystematic) {
    String word = words.get(0);
    if(word.indexOf(separator) == -1) {
      return false;
    }
    // Parts get consecutive ranges: each starts one character after the previous part, so
    // "aspirin,caffeine" at 0-16 gives 0-7 and 8-16.
    String[] parts = TextUtils.split(word, separator);
    Position pos = positions.get(0);
    if(parts.length==2 && isTrailingWord(parts[1])) {
      Molecule m = importName(parts[0]);
      if(failed(m) || m == commonWord) {
        m = null;
      }
      if(m != null) {
        int end = pos.end == -1 ? -1 : pos.end - parts[1].length() - 1;
        addHit(parts[0], parts[0], m, new Position(pos.start, end));
        words.remove(0);
        positions.remove(0);
        return true;
      }
      return false;
    }
    boolean hasHit = false;
    // Without allowSystematic every part must be a non-systematic name or an all-lowercase ASCII
    // word, else nothing is rewritten.
    if(!allowSystematic) {
      for(int i=0; i < parts.length; ++i) {
        String part = parts[i];
        if(isNonSystematicName(part) || lowercaseWord(part)) {
          continue;
        }
        return false;
      }
    }
    for(int i=0; i < parts.length; ++i) {
      String part = parts[i];
      if(pos != null) {
        int start = pos.start;
        if(i>0) {
          start += parts[i-1].length()+1;
        }
        int end = start + part.length();
        pos = new Position(start, end);
      }
      String trimmed = trimWord(part, false);
      Position thisPos = pos;
      if(!Objects.equals(trimmed, part)) {
        int index = part.indexOf(trimmed);
        if(index > 0) {
          thisPos = thisPos.advanceStart(index);
        }
      }
      Molecule m;
      if(allowSystematic) {
        m = importName(trimmed);
        if(failed(m) || m == commonWord || m == prefix) {
          m = null;
        }
      } else {
        m = convertNonSystematicName(trimmed);
      }
      if(m==null) {
        // Parts before the first hit become non-hits only once a hit exists; if no part converts,
        // nothing is consumed and false is returned.
        if(hasHit) {
          addNonHit(part);
        }
        continue;
      }
      if(!hasHit) {
        for(int j=0; j < i; ++j) {
          addNonHit(parts[j]);
        }
        hasHit = true;
      }
      m.setName(trimmed);
      addHit(trimmed, trimmed, m, thisPos);
    }
    if(hasHit) {
      words.remove(0);
      positions.remove(0);
    }
    return hasHit;
  }


  private boolean isNonSystematicName(String name) {
    return convertNonSystematicName(name) != null;
  }

  
  private Molecule convertNonSystematicName(String name) {
    // Conversion runs with systematic parsing off on a clone of the options, leaving the shared
    // options unchanged; empty names, blacklisted words and format errors give null.
    if(name.length() == 0) {
      return null;
    }
    if(isCommonLanguageWord(name) != Blacklist.Status.Unknown) {
      return null;
    }
    N2SOptions n2SOptions = options.n2sOptions.clone();
    n2SOptions.systematic = Boolean.FALSE;
    try {
      return NameToStructure.importName(name, n2SOptions, "");
    } catch (MolFormatException e) {
      return null;
    }
  }

  private boolean lowercaseWord(String word) {
    // Only ASCII a to z count; an empty string passes.
    for(int i = word.length(); --i>=0; ) {
      char c = word.charAt(i);
      if(c < 'a' || c > 'z') {
        return false;
      }
    }
    return true;
  }
  
  boolean dbg = false;
  
  void debugResult(String name, Molecule m) {
    String res;
    if (m == null) {
      res = "[NULL]";
    } else if(m == splitName) {
      res = "[SPLIT]";
    } else if (m == commonWord) {
      res = "[COMMON]";
    } else if (m == prefix) {
      res = "[PREFIX]";
    } else {
      res = Util.getDictionarySmiles(m);
    }
    res += " Best prefix parsed: '" + bestPrefixParsed + "'"
        + "\tLast Prefix parsed: '" + lastPrefixParsed + "'";
    if (dbg) {
      dbg(name + " -> " + res);
    }
  }
  
  Molecule importName(String name) {
    // Plural fallback: only a null result for a name ending in 's' that is not a common word is
    // retried without the 's', unless the stem still ends in 's'. "benzenes" retries "benzene" and
    // "glass" is not retried; a retry result is marked generic.
    Molecule res = importRawName(name);
    if (acceptPlurals && res == null && name.length() > 0 && name.charAt(name.length() - 1) == 's' &&
         isCommonLanguageWord(name) == Blacklist.Status.Unknown
        && ! doNotRemoveS(name)
        ) {
      name = name.substring(0, name.length() - 1);
      if (!name.endsWith("s")) {
        res = importRawName(name);
        if (res != null) {
          res.setPropertyObject("type", "generic"); // "exploded" name
        }
      }
    }
    return res;
  }

  private boolean doNotRemoveS(String name) {
    // Words ending in "leads" or "oxides", one-character names and names ending in a lone-letter
    // word like " s" keep their 's'.
    if(name.endsWith("leads")) {
      return true;
    }
    if(name.endsWith("oxides")) {
      return true;
    }
    if(name.length() <= 1) {
      return true;
    }
    if(name.charAt(name.length()-2)==' ') {
      return true;
    }
    return false;
  }


  /**
   * These setters write into the options object given to the constructor.
   */
  public void acceptElements(boolean on) {
    options.n2sOptions.convertElements = N2SOptions.OnOffDefault.create(on);
  }
  
  public void acceptIons(boolean on) {
    options.n2sOptions.convertIons = on;
  }
  
  public void acceptGenericNames(boolean on) {
    options.enableVernacular = on; 
  }

  private boolean acceptPlurals = true;

  private static final String INCHI_PREFIX = "InChI=";
  private static final int INCHI_PREFIX_LEN = INCHI_PREFIX.length();

  public void acceptPlurals(boolean on) {
    acceptPlurals = on;
  }
  
  private Molecule importRawName(String name) {
    // InChI needs a version digit right after the prefix; import failures are logged and give
    // null, and with InChI disabled such a name goes on to the steps below.
    if(options.enableInChI && name.startsWith(INCHI_PREFIX)) {
      // The version digit follows the prefix
      char version = name.length() <= INCHI_PREFIX_LEN ? 0 : name.charAt(INCHI_PREFIX_LEN);
      if(version >='1' && version <= '9') {
        try {
          Molecule res = MolImporter.importMol(name, "inchi");
          if(res != null) {
            res.setName(name);
            res.properties().setString("type", "InChI");
          }
          return res;
        } catch (MolFormatException e) {
          logger.log(Level.WARNING, "Failure to import " + name, e);
          return null;
        }
      } else {
        logger.log(Level.WARNING, "Invalid InChI string: " + name);
        return null;
      }
    }
    try {
      // A single query atom read as SMILES is rejected; a SMILES format error ends the attempt
      // with null, skipping name conversion.
      if (!options.n2sOptions.exemplified
          && ProbableSmilesRecognizer.recognizeSmiles(name, options)) {
        Molecule res = MolImporter.importMol(name, "smiles");
        if (res != null && res.getAtomCount() == 1 && res.isQuery()) {
          // a lone query atom is not accepted as a structure
          res = null;
        }
        if (res != null) {
          res.setName(name);
          res.properties().setString("type", "smiles");
        }
        return res;
      }
    } catch (MolFormatException e) {
      return null;
    }
    // Pass 1 always runs before conversion; passes 2 and 3 run only while conversion still fails,
    // each on the previous pass's output, and improve keeps the better result.
    if(correctOCRerrors) {
      String correctedName = OcrCorrector.correctOCRerrors(name);
      if(dbg && !name.equals(correctedName)) {
        dbg("\tCorrected name pass 1: " + correctedName);
      }
      name = correctedName;
    }
    Molecule res = importRawNameNoCorrect(name);
    if(failed(res) && correctOCRerrors) {
      String correctedName = OcrCorrector.correctOCRerrorsStage2(name);
      if (!name.equals(correctedName)) {
        if(dbg) {
          dbg("\tCorrected name pass 2: " + correctedName);
        }
        name = correctedName;
        res = improve(res, importRawNameNoCorrect(name));
      }
    }
    if(failed(res) && correctOCRerrors) {
      String correctedName = OcrCorrector.correctOCRerrorsStage3(name);
      if (!name.equals(correctedName)) {
        if(dbg) {
          dbg("\tCorrected name pass 3: " + correctedName);
        }
        name = correctedName;
        res = improve(res, importRawNameNoCorrect(name));
      }
    }
    return res;
  }

  private boolean failed(Molecule m) {
    // The commonWord sentinel does not count as failed, so callers test it separately.
    return m==null || m==splitName || m==prefix;
  }

  private Molecule improve(Molecule previous, Molecule current) {
    // A success wins; a null current keeps the previous value, which may itself be a marker.
    // Example: previous prefix and current null give prefix.
    if(!failed(current)) {
      return current;
    }
    if(current == null) {
      return previous;
    }
    return current;
  }
  
  private Molecule importRawNameNoCorrect(String name) {
    // Blacklist results map straight to sentinels without calling the converter.
    Blacklist.Status isCommon = isCommonLanguageWord(name);
    switch (isCommon) {
    case CommonWord:
      return commonWord;
    case Prefix:
      return prefix;
    default:
      break;
    }
    try {
      calls++;
      try {
        Molecule res = NameToStructure.importName(name, options.n2sOptions, "");
        if (res != null && filterOut(name)) {
          return null;
        }
        // An ambiguous result is dropped when the name starts with an ASCII letter, has at least 3
        // characters and has a one-letter first word, a one-letter last word or starts like "X- ";
        // only the last-word case still records the prefix.
        if (res != null && res.properties().get("Ambiguous") != null && isLetter(name.charAt(0))
            && name.length() >= 3 && (((name.charAt(1) == ' ')
                || (name.charAt(name.length() - 2) == ' ')) || ((name.charAt(1) == '-')
                    && (name.charAt(2) == ' ')))) {
          // We got a very bad hit. Reject it.
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("Hiding bogus hit: " + name);
          }
          res = null;
          if (name.charAt(name.length() - 2) == ' ')
            prefixParsed(englishName(name));
        }
        if (!failed(res)) {
          prefixParsed(englishName(name));
        }
        return res;
      } finally {
        // Runs even when conversion throws, so the window size follows the converter's latest
        // state.
        optimizePrefixes = NameToStructure.getState().optimizingPrefixes;
      }
    } catch (NamePrefixException e) {
      // Conversion exceptions only record how far the name parsed; an unknown token right before a
      // trailing '-' makes process join the next word.
      prefixParsed(e.getPrefix());
    } catch (NameFormatException.FilteredCase e) {
      prefixParsed(name);
    } catch (UnknownTokenException e) {
      prefixParsed(e.getPrefix());
      if (name.endsWith(e.getUnknownToken() + "-")) {
        return splitName;
      }
    } catch (MolFormatException e) {
    }
    return null;
  }

  private boolean filterOut(String name) {
    // A final 's' is ignored in the suffix test, so "methyl groups" matches " group" like "methyl
    // group"; " ion" is filtered only without convertExplicitIons.
    int skip = name.endsWith("s") ? 1 : 0;
    if (endsWith(name, " group", skip))
      return true;
    if (endsWith(name, " radical", skip))
      return true;
    if (endsWith(name, " atom", skip))
      return true;
    if (!options.n2sOptions.convertExplicitIons && endsWith(name, " ion", skip))
      return true;
    if (endsWith(name, " residue", skip))
      return true;
    return false;
  }

  private boolean endsWith(String s, String end, int skip) {
    // For a string shorter than the suffix the offset is negative and String.startsWith returns
    // false.
    int start = s.length() - end.length() - skip;
    return s.startsWith(end, start);
  }

  private boolean isLetter(char c) {
    return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z';
  }

  private String englishName(String name) {
    // Uses the converter's English rendering of the last name when present, else the input.
    String res = NameToStructure.getState().englishName;
    if(res == null) {
      res = name;
    }
    return res;
  }
  
  private void prefixParsed(String prefix) {
    if (prefix == null)
      return;

    // Very short common words never count as parsed prefixes.
    if (prefix.equals("a") || prefix.equals("an") ||
        prefix.equals("in") ||
        prefix.equals("o") ||
        prefix.equals("one") ||
        prefix.equals("the")
        ) {
      return;
    }
    
    // Only a longer prefix replaces the recorded one during a candidate's conversions.
    if (lastPrefixParsed == null || prefix.length() > lastPrefixParsed.length()) {
      lastPrefixParsed = prefix;
      if (dbg) {
        dbg("\tPrefixParsed=" + prefix);
      }
    }
  }

  public static String trimWord(String word, boolean preserve) {
    // Asian text is cut to its name part, with an empty result when none is found; unless preserve
    // is set, spaces and zero-width spaces are removed.
    if(isAsian(word)) {
      word = LanguageRewriter.findAsianNamePart(word);
      if(word == null) {
        return "";
      }
      if(!preserve) {
        word = word.replace(" ", "");
        word = word.replace("\u200b", "");
      }
    }
    while (word.length() > 0) {
      char c = word.charAt(word.length() - 1);
      // A trailing quote is removed only when the word does not start with the same quote; every
      // character up to space is removed too.
      if (c == ',' || c == '.' || c == '。' || c == '，' || c == '®' || c == '™'
          || ((c == '"' || c == '\'') && word.charAt(0) != c)
          || c == '?' || c == '!' ||
          c == ':' 
          ||
          c == '\n'
          ||
          c <= ' ') {
        word = word.substring(0, word.length() - 1);
        continue;
      }
      break;
    }
    String trimmed = NameStandardizer.removeSurroundingCharacters(word);
    // When surrounding characters were removed, trimming restarts on the shorter text.
    if(!trimmed.equals(word)) {
      return trimWord(trimmed.trim(), preserve);
    }
    // Brackets without a partner are stripped from either end, e.g. "(benzene" becomes "benzene",
    // and a leading “ is stripped, while more than two characters remain.
    while(word.length() > 2) {
      char start = word.charAt(0);
      char end = word.charAt(word.length()-1);
      if(end==')' && word.indexOf('(')==-1) {
        word = word.substring(0, word.length()-1).trim();
      } else if(end==']' && word.indexOf('[')==-1) {
        word = word.substring(0, word.length()-1).trim();
      } else if(end=='}' && word.indexOf('{')==-1) {
        word = word.substring(0, word.length()-1).trim();
      } else if(start=='(' && word.indexOf(')')==-1) {
        word = word.substring(1).trim();
      } else if(start=='[' && word.indexOf(']')==-1) {
        word = word.substring(1).trim();
      } else if(start=='{' && word.indexOf('}')==-1) {
        word = word.substring(1).trim();
      } else if(start=='“') {
        word = word.substring(1).trim();
      } else {
        break;
      }
      continue;
    }
    if(word.endsWith(";") && word.indexOf('&')==-1) {
      // A trailing ';' next to '&' may belong to an HTML entity
      word = word.substring(0, word.length()-1);
    }
    if(word.endsWith(")")) {
      // Trademark markers at the end are removed.
      if(word.endsWith("(R)")) {
        word = word.substring(0, word.length()-3);
      } else if(word.endsWith("(TM)")) {
        word = word.substring(0, word.length()-4);
      }
    }
    word = trimAminoAcidResidueNumber(word);
    return word.trim();
  }

  private static String trimAminoAcidResidueNumber(String word) {
    // Example: "Ala(150)" becomes "Ala150", trailing digits are stripped down to "Ala", and if
    // that is an amino acid it is returned; "Ala-12" gives "Ala" too. Words outside 4 to 7
    // characters, or whose stem would drop below 3, come back unchanged.
    String originalWord = word;
    if(word.endsWith(")")) {
      // Ala(150) -> Ala150
      int openParen = word.lastIndexOf("(");
      if(openParen > 0) {
        word = word.substring(0, openParen) + word.substring(openParen+1, word.length()-1);
      }
    }
    int len = word.length();
    if(len<4 || len > 7) {
      return originalWord;
    }
    while(Util.isDigit(word.charAt(len-1))) {
      if(--len<3) {
        return originalWord;
      }
    }
    if(word.charAt(len-1)=='-') {
      --len;
    }
    String start = word.substring(0, len);
    if(!PeptideConverter.isAminoAcid(start)) {
      return originalWord;
    }
    return start;
  }

  private static boolean isAsian(String word) {
    // True when the first character is in the CJK or fullwidth range, or the word contains one of
    // three specific code points anywhere.
    if(word.length() > 0) {
      char first = word.charAt(0);
      if(isAsian(first)) {
        return true;
      }
    }
    if(word.indexOf(0x57FA) != -1 ||
       word.indexOf(0x30A4) != -1 ||
       word.indexOf(0x30EB) != -1) {
      return true;
    }
    return false;
  }

  private static boolean isAsian(char c) {
    if(c >= 0x4E00 && c <= 0x9FFF) { // CJK
      return true;
    }
    if(c >= 0xFF00 && c <= 0xFFEF) { // Other stuff: full width punctuation
      return true;
    }
    return false;
    
  }
  
  /**
   * A word with no conversion; nonSeparatedToken tells whether it came from a piece of a split
   * word.
   */
  public static class Token {
    public final String text;
    final public boolean nonSeparatedToken;
    Token(String text, boolean nonSeparatedToken) {
      this.text = text;
      this.nonSeparatedToken = nonSeparatedToken;
    }
  }
    
  /**
   * A converted term: text is the source span, name is the trimmed name that was converted, and
   * position may be null.
   */
  public static class Hit extends Token {
    public final String name;
    public final Molecule molecule;
    public final Position position;
    Hit(String text, boolean nonSeparatedToken, String name, Molecule m, Position position) {
      super(text, nonSeparatedToken);
      this.name = name;
      this.molecule = m;
      this.position = position;
    }
    
    public String toString() {
      try {
        // Output is CXSMILES through MolExporter; an export IOException is wrapped in
        // IllegalArgumentException.
        return text + ": " + MolExporter.exportToFormat(molecule, "cxsmiles:u");
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }
  
  private static final Logger logger = LoggingUtil.getLogger(Extractor.class);

  void dbg(String message) {
    // Debug output goes to standard error only while dbg is set.
    if(dbg) {
      System.err.println("DBG: " + message);
    }
  }
  
  static {
    // Cloning one three-atom molecule three times gives three distinct objects for the identity
    // checks; their content is not used.
    final Molecule uniqueMolecule = new Molecule();
    uniqueMolecule.add(new MolAtom(0));
    uniqueMolecule.add(new MolAtom(0));
    uniqueMolecule.add(new MolAtom(0));
    splitName = uniqueMolecule.clone();
    commonWord = uniqueMolecule.clone();
    prefix = uniqueMolecule.clone();
  }
  
  public Blacklist.Status isCommonLanguageWord(String name) {
    // A term dictionary match lets the word through as Unknown; a dictionary error falls back to
    // the blacklist check.
    if(options.n2sOptions.termDictionary != null) {
      try {
        if (TermDictionaryConverter.get(options.n2sOptions.termDictionary).convert(name,
            optimizePrefixes) != null) {
          return Blacklist.Status.Unknown;
        }
      } catch (NameFormatException e) {
        // No dic match, but an error.
      }
    }
    return Blacklist.isCommonLanguageWord(name, options.enableVernacular, options.enableAcronyms, options.ignoreList);
  }
  
}
