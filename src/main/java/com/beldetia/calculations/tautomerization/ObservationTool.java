/*
 * Reads the JSON lines written by FileWritingTautomerizationObserver and reports on them in one of
 * three modes picked in main. One mode prints a sorted list of distinct module names. Another
 * counts, per module, records whose second non-framework frame does or does not pass
 * isTautPluginConstructor. The third prints a tree of call paths. Each mode parses every line into
 * the observer's Dto with Gson. In the tree mode, Level nodes count how many records passed
 * through each frame and print themselves as an indented ASCII tree.
 */
package com.beldetia.calculations.tautomerization;

import com.beust.jcommander.JCommander;
import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.util.CloseableLineIterator;
import com.beldetia.calculations.util.CmdlineUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ObservationTool {

    private static void printModules(ObservationToolParameters params) throws IOException {
        Set<String> modules = new HashSet<>();
        try (CloseableLineIterator jsons = CmdlineUtils.lineIteratorFromLocation(params.in, true)) {
            try (ConsolePO po = new ConsolePO(System.err, "Reading input", 1_000L)) {
                while (jsons.hasNext()) {
                    String json = jsons.next();
                    FileWritingTautomerizationObserver.Dto dto = new Gson().fromJson(json,
                            FileWritingTautomerizationObserver.Dto.class);
                    // A record without a module adds null to the set, which the later sort places
                    // first.
                    modules.add(dto.module);
                    ((SubProgressObserver) po).worked(1L);
                }
            }
        }
        List<String> sortedModuleNames = new ArrayList<>();
        sortedModuleNames.addAll(modules);
        // nullsFirst keeps a null module from throwing during the natural-order sort.
        Collections.sort(sortedModuleNames, Comparator.nullsFirst(Comparator.naturalOrder()));
        sortedModuleNames.stream().forEachOrdered(System.out::println);
    }

    /**
     * An absent key starts at 1 and a present key grows by one, so inc needs no seeding to work.
     */
    private static void inc(Map<String, Long> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, 1L);
        } else {
            map.put(key, map.get(key) + 1);
        }
    }

    private static void printPluginAccessReport(ObservationToolParameters params) throws IOException {

        Set<String> modules = new HashSet<>();
        /** Access from plugin constructor, counts */
        Map<String, Long> pluginAccesCounts = new HashMap<>();
        /** Normal access, counts */
        Map<String, Long> nonPluginAccesCounts = new HashMap<>();
        /** Normal access, traces, to be counted */
        Map<String, Set<String>> nonPluginAccesLocations = new HashMap<>();
        try (CloseableLineIterator jsons = CmdlineUtils.lineIteratorFromLocation(params.in, true)) {
            try (ConsolePO po = new ConsolePO(System.err, "Reading input", 1_000L)) {
                while (jsons.hasNext()) {
                    String json = jsons.next();
                    FileWritingTautomerizationObserver.Dto dto = new Gson().fromJson(json,
                            FileWritingTautomerizationObserver.Dto.class);
                    // A record with no module gives null here. HashSet and HashMap accept null, so
                    // such records form their own group.
                    String module = dto.module;
                    /** Populate sets, lists, maps */
                    if (!modules.contains(module)) {
                        // Seeding zeros on a module's first record gives every seen module entries
                        // in all three maps. As a result, the unboxing get calls in the printing
                        // loop never meet null.
                        modules.add(module);
                        pluginAccesCounts.put(module, 0L);
                        nonPluginAccesCounts.put(module, 0L);
                        nonPluginAccesLocations.put(module, new HashSet<>());
                    }
                    /** Take 2nd non-framework TE */
                    Optional<StackTraces.TE> fnfwte = dto.getSecondNonFwTe();
                    // Records with fewer than two non-framework frames register their module but
                    // are counted in neither map.
                    if (!fnfwte.isPresent()) { continue; }
                    if (fnfwte.get().isTautPluginConstructor()) {
                        inc(pluginAccesCounts, module); // increase by one for this module
                    } else {
                        inc(nonPluginAccesCounts, module); // increase by one for this module
                        // Locations go into a set, so a frame string reached many times is listed
                        // once, in unspecified order.
                        nonPluginAccesLocations.get(module).add(fnfwte.get().toString());
                    }
                    ((SubProgressObserver) po).worked(1L);
                }
            }
        }
        List<String> sortedModuleNames = new ArrayList<>();
        sortedModuleNames.addAll(modules);
        Collections.sort(sortedModuleNames, Comparator.nullsFirst(Comparator.naturalOrder()));
        sortedModuleNames.stream().forEachOrdered(moduleName -> {
            System.out.println(moduleName);
            long pact = pluginAccesCounts.get(moduleName);
            long npact = nonPluginAccesCounts.get(moduleName);
            // Zero counts are skipped, so a module with no counted records prints only its name
            // and a blank line.
            if (pact > 0L) {
                System.out.println("   Plugin acces count:     " + pact);
            }
            if (npact > 0L) {
                System.out.println("   Non-Plugin acces count: " + npact);
                nonPluginAccesLocations.get(moduleName).stream().forEachOrdered(
                        loc -> System.out.println("                           " + loc));
            }
            System.out.println();
        });
    }

    public static void main(String[] args) throws Exception {

        ObservationToolParameters params = new ObservationToolParameters();
        JCommander jc = new JCommander(params);
        // The flags below are checked in order, and the first mode that is set returns. The tree
        // is built only when no report flag is given.
        jc.parse(args);
        if (params.help) {
            jc.setProgramName(ObservationTool.class.toString());
            jc.usage();
            return;
        }
        if (params.printOnlyModules) {
            printModules(params);
            return;
        }
        if (params.printOnlyPluginAccessReport) {
            printPluginAccessReport(params);
            return;
        }

        // The root's count stays 0 because forChild increments only the child it returns.
        Level root = new Level("<root>");
        Set<String> workdirs = new HashSet<>();
        try (CloseableLineIterator jsons = CmdlineUtils.lineIteratorFromLocation(params.in, true)) {
            try (ConsolePO po = new ConsolePO(System.err, "Reading input", 1_000L)) {
                while (jsons.hasNext()) {
                    String json = jsons.next();
                    FileWritingTautomerizationObserver.Dto dto = new Gson().fromJson(json,
                            FileWritingTautomerizationObserver.Dto.class);
                    workdirs.add(dto.path);
                    int i = 0;
                    Level li = root;
                    // With -separate, each working directory gets its own subtree under the root,
                    // so identical call paths from different directories are counted apart.
                    if (params.separate) { li = li.forChild("Invoked from " + dto.path); }
                    // Example with depth 2 and stack [fw X, A, B, C]: X is skipped, A and B each
                    // become or reuse a node one level below the previous one and gain one count,
                    // and the loop breaks at C.
                    for (StackTraces.TE te : dto.stack) {
                        if (te.fw) { continue; }
                        if (i < params.depth) {
                            li = li.forChild(te.toString());
                        } else {
                            break;
                        }
                        ++i;
                    }
                    ((SubProgressObserver) po).worked(1L);
                }
            }
        }

        System.out.println("Workdirs");
        workdirs.forEach(s -> System.out.println("    " + s));
        System.out.println();
        System.out.println();

        root.printRecursive(System.out);
    }

    /**
     * A node of the call tree. callCount is how many records descended into it through forChild,
     * and children are keyed by frame text.
     */
    static class Level {

        final String loc;
        final Map<String, Level> children;
        int callCount;

        public Level(String loc) {
            this.loc = loc;
            this.children = new HashMap<>();
            this.callCount = 0;
        }

        public Level forChild(String loc) {
            if (!children.containsKey(loc)) { children.put(loc, new Level(loc)); }
            Level ret = children.get(loc);
            ++ret.callCount;
            return ret;
        }

        /**
         * hn tells whether the node has a later sibling. If it does, its descendants get "|  " so
         * the vertical line continues past them; otherwise they get spaces. Children print in
         * HashMap order.
         */
        private void traverse(PrintStream out, Level level, String prefix, boolean hn) {
            StringBuilder l = new StringBuilder();
            l.append(prefix);
            l.append("+- ").append(level.loc).append(" [").append(level.callCount).append("]");
            out.println(l.toString());
            Iterator<Map.Entry<String, Level>> ei = level.children.entrySet().iterator();
            while (ei.hasNext()) {
                Map.Entry<String, Level> e = ei.next();
                String nextPrefix = prefix + (hn ? "|  " : "   ");
                e.getValue().traverse(out, e.getValue(), nextPrefix, ei.hasNext());
            }
        }

        public void printRecursive(PrintStream out) {
            // The root starts with no prefix and hn false, so its children are indented by three
            // spaces.
            traverse(out, this, "", false);
        }
    }
}
