package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The format names still possible while the recognizers of the format registry look at the
 * first lines of an input. {@link #recognize} runs the recognition.
 */
public class RecognizerList {

    private final List<String> names = new ArrayList<String>();

    public RecognizerList() {
    }

    /**
     * A name shared by several formats is listed once, so size() counts distinct names.
     */
    public void add(String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    /**
     * Drops the given format name.
     */
    public void remove(String name) {
        names.remove(name);
    }

    /**
     * Keeps only the given format names (separated by spaces).
     */
    public void removeAllExcept(String spaceSeparatedNames) {
        List<String> keep = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(spaceSeparatedNames);
        while (st.hasMoreTokens()) {
            keep.add(st.nextToken());
        }
        // Names not in the list are ignored. A blank argument keeps nothing.
        names.retainAll(keep);
    }

    public boolean contains(String name) {
        return names.contains(name);
    }

    public int size() {
        return names.size();
    }

    /**
     * The remaining name of the best (lowest) priority, or null if none remains.
     */
    public String getBest() {
        String best = null;
        int bestp = Integer.MAX_VALUE;
        for (String n : names) {
            int p = priority(n);
            // The comparison is strict, so on equal priority the name added first wins.
            if (p < bestp) {
                bestp = p;
                best = n;
            }
        }
        return best;
    }

    private static int priority(String name) {
        try {
            return MFileFormat.getSubFormatPriority(name);
        } catch (IllegalArgumentException ex) {
            // A name the registry does not know ranks with priority 1000.
            return 1000;
        }
    }

    /**
     * Recognizes the format of an input from its first lines.
     *
     * @param lines    the first lines of the input
     * @param complete true if the lines are the whole input
     * @return the format name, or null if no format fits; "smiles" (an empty structure) for an
     *         input of white space only
     */
    public static String recognize(List<String> lines, boolean complete) {
        RecognizerList list = new RecognizerList();
        // one recognizer object per class, since a class may serve several formats
        Map<Class<?>, Recognizer> byClass = new LinkedHashMap<Class<?>, Recognizer>();
        Map<Recognizer, List<String>> namesOf = new LinkedHashMap<Recognizer, List<String>>();
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, MFileFormat.F_RECOGNIZER,
                MFileFormat.F_RECOGNIZER);
        for (MFileFormat f : formats) {
            // Only importable formats take part. CXON is the one exception and is tried even
            // without the import flag.
            if (!f.isFlagSet(MFileFormat.F_IMPORT) && f != MFileFormat.CXON) {
                continue;
            }
            Recognizer r;
            try {
                // A format whose recognizer cannot be created or linked is skipped, and its names
                // never enter the list.
                r = f.createRecognizer();
            } catch (Exception ex) {
                continue; // the recognizer of this format is not available
            } catch (LinkageError ex) {
                continue;
            }
            if (r == null) {
                continue;
            }
            Recognizer shared = byClass.get(r.getClass());
            if (shared == null) {
                byClass.put(r.getClass(), r);
                namesOf.put(r, new ArrayList<String>());
                shared = r;
            }
            for (String n : f.getNames()) {
                list.add(n);
                if (!namesOf.get(shared).contains(n)) {
                    namesOf.get(shared).add(n);
                }
            }
        }
        // Checked after the registry scan, so an empty input still returns null.
        if (lines.isEmpty()) {
            return null;
        }
        boolean blank = true;
        for (String l : lines) {
            // True only if every line is white space.
            blank &= l.trim().length() == 0;
        }
        // If more input may follow, blank lines are passed to the recognizers instead.
        if (blank && complete) {
            // white space only: an empty SMILES (a structure without atoms)
            return MFileFormat.SMILES.getName();
        }
        int n = lines.size();
        // Stops as soon as at most one name is left; getBest returns that name, or null.
        for (int i = 0; i < n && list.size() > 1; ++i) {
            String line = lines.get(i);
            boolean decided = false;
            boolean active = false;
            for (Map.Entry<Recognizer, List<String>> e : namesOf.entrySet()) {
                Recognizer r = e.getKey();
                // Skips recognizers that are finished and those whose names have all been dropped
                // already.
                if (!r.needsMore() || !list.containsAny(e.getValue())) {
                    continue;
                }
                // The last line of a complete input is flagged before it is read, so a recognizer
                // can decide on it rather than ask for more.
                if (complete && i == n - 1) {
                    r.setLastLine();
                }
                Pair<Boolean, Collection<String>> res;
                try {
                    res = r.tryToRecognize(line, i + 1);
                } catch (LinkageError ex) {
                    // A recognizer that fails to link here drops all of its names.
                    list.names.removeAll(e.getValue()); // the recognizer cannot run here
                    continue;
                }
                // A positive answer keeps only the names it returns. It ends the whole
                // recognition, and later recognizers are not asked.
                if (res.left()) {
                    list.names.retainAll(res.right());
                    decided = true;
                    break;
                }
                // A negative answer removes only the names it returns.
                list.names.removeAll(res.right());
                // If no recognizer asked on this line still wants more, the following lines are
                // not read.
                active |= r.needsMore();
            }
            if (decided || !active) {
                break;
            }
        }
        return list.getBest();
    }

    private boolean containsAny(Collection<String> c) {
        for (String s : c) {
            if (names.contains(s)) {
                return true;
            }
        }
        return false;
    }
}
