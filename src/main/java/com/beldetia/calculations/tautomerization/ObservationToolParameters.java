/*
 * JCommander options for ObservationTool: input location (default "-"), tree depth in
 * non-framework frames (default 2), splitting by working directory, and two report flags. main
 * checks -h, then -printOnlyModules, then -printOnlyPluginAccessReport, and the first one set
 * wins.
 */
package com.beldetia.calculations.tautomerization;

import com.beust.jcommander.Parameter;

public class ObservationToolParameters {

    @Parameter(names = "-h", description = "Print usage and exit", help = true)
    boolean help;

    @Parameter(names = "-in", description = "Input location of jsonl log file")
    String in = "-";

    @Parameter(names = "-depth", description = "Processing depth")
    int depth = 2;

    @Parameter(names = "-printOnlyModules", description = "Print only module info")
    boolean printOnlyModules = false;

    @Parameter(names = "-printOnlyPluginAccessReport", description = "Print only plugin access report")
    boolean printOnlyPluginAccessReport = false;

    @Parameter(names = "-separate", description = "Print separate invocation trees based on stored work dir")
    boolean separate = false;
}
