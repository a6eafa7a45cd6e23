/*
 * Runs the structure checker from the command line. It reads molecules from standard input, from
 * files, or from literal strings given as arguments. Each molecule goes through the configured
 * checkers in check or fix mode and is then written to an accepted or a discarded destination,
 * depending on whether it failed. run parses the options and handles the help switches, then
 * resolves the configuration, prepares the output streams, validates the configuration and feeds
 * each input through processInput. The exporters and the report stream are created lazily and
 * shared by all inputs, and the error flag gathers results across the whole run.
 */
package beldetia.checkers;

import beldetia.checkers.logger.CheckerLogPattern;
import beldetia.checkers.logger.CheckerLoggerGroup;
import beldetia.checkers.logger.PropertyCheckerLogger;
import beldetia.checkers.logger.TemplateBasedLogger;
import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;
import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;
import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Main class for the StructureCheck CLI application.
 */
@PublicAPI
public final class StructureCheck {

    /**
     * Platform line separator that joins the lines of all three help texts, so the printed help
     * uses the console's native line endings.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Usage text printed by printHelp. run shows it when -h is given or when no configuration
     * string is supplied. It is built once when the class loads and embeds the version string
     * returned by VersionInfo.
     */
    private static final String HELP_STRING
            = "StructureChecker " + VersionInfo.getVersion() + ", (C) 1999-2021 Example Labs Ltd." + LINE_SEP
            + "Licenses of additionally used third party programs can be found in license.html" + LINE_SEP
            + "Online version: http://docs.example/marvin/license.html" + LINE_SEP
            + "Molecule checker." + LINE_SEP
            + "Usage:" + LINE_SEP
            + "  structurechecker [input file(s)/string(s)] -c <config file/string> [options]" + LINE_SEP + LINE_SEP
            + "General options:" + LINE_SEP
            + "  -h, --help                         this help page" + LINE_SEP
            + "  -hc, --help-checker-action         help page of valid checker actions" + LINE_SEP
            + "  -hf, --help-fixer-action           help page of valid fixer actions" + LINE_SEP
            + "  -m, --mode <operationmode>         [check|fix]" + LINE_SEP
            + "                                     mode of the operation (default: check)" + LINE_SEP
            + "          check                      only check is executed," + LINE_SEP
            + "                                     does not modify molecules" + LINE_SEP
            + "          fix                        fix molecules containing structure errors" + LINE_SEP
            + "                                     whenever possible" + LINE_SEP
            + "  -x                                 fix mode (deprecated, use --mode fix)" + LINE_SEP
            + "Input options:" + LINE_SEP
            + "  -c, --config <filepath|string>     action string configuration" + LINE_SEP
            + "                                     actions separated by \"..\"," + LINE_SEP
            + "Output options:" + LINE_SEP
            + "  -t, --output-type <output type>    [single|separated|accepted|discarded]" + LINE_SEP
            + "                                     set output type(default: single)" + LINE_SEP
            + "          single                     both accepted and discarded structures are" + LINE_SEP
            + "                                     written to the <output path>" + LINE_SEP
            + "          separated                  accepted structures are written to the" + LINE_SEP
            + "                                     <output path>, discarded structures are" + LINE_SEP
            + "                                     written to the <discarded path>" + LINE_SEP
            + "          accepted                   only accepted structures are" + LINE_SEP
            + "                                     written to the <output path>" + LINE_SEP
            + "          discarded                  only discarded structures are" + LINE_SEP
            + "                                     written to the <discarded path>" + LINE_SEP
            + "  -o, --output <output path>         output file (default: standard output)" + LINE_SEP
            + "  -d, --discarded <discarded path>   write molecules with structure error to" + LINE_SEP
            + "                                     a separate file (default:standard output)" + LINE_SEP
            + "  -f, --format <format>              output file format (default: smiles)" + LINE_SEP
            + "  -rf, --report-file <filepath>      write report to a file" + LINE_SEP
            + "  -rp, --report-property             write report to the property of the" + LINE_SEP
            + "                                     output" + LINE_SEP
            + "  -rt, --report-pattern <pattern>    generate pattern based report file" + LINE_SEP
            + "  -re, --report-format <format>      file format of the molecules in report" + LINE_SEP
            + "  -l, --log <filepath>               write software-error log messages to file" + LINE_SEP
            + "  -g, --ignore-errors                continue with next molecule on error" + LINE_SEP
            + "  -ic, --ignore-config-errors        ignores errors found in the configuration" + LINE_SEP
            + LINE_SEP
            + "Examples:" + LINE_SEP
            + "  structurechecker -c config.xml -t separated -o out.smi -d discarded.smi in.smi" + LINE_SEP
            + "  structurechecker -c config.xml -m fix -t separated -d discarded.smiles in.smiles" + LINE_SEP
            + "  structurechecker -c config.xml -m fix -t discarded in.sdf" + LINE_SEP
            + "  structurechecker -c \"bondLength\" in.sdf" + LINE_SEP
            + "  structurechecker -c \"isotope->converttoelementalform\" in.sdf" + LINE_SEP
            + "  structurechecker -c \"aromaticity..valence\" -m fix -f sdf -o out.sdf in.sdf";
    /**
     * Text printed for -hc. The action names listed here are the strings that reach
     * ActionStringBasedConfigurationReader when the -c value is neither a readable file nor a URL.
     */
    private static final String CHECKER_ACTION_STRING_HELP
            = "Valid checker actions (strings) are:" + LINE_SEP
            + "  3d                             detect atoms with 3D coordinates" + LINE_SEP
            + "  abbrevgroup                    detect all abbreviated groups" + LINE_SEP
            + "    :expanded=[true|false]       detect expanded abbreviated groups" + LINE_SEP
            + "    :contracted=[true|false]     detect contracted abbreviated groups" + LINE_SEP
            + "    :excluded=[...]              exclude the following groups during check;" + LINE_SEP
            + "                                 set comma-separated list of group abbreviations,"
            + LINE_SEP
            + "                                 e.g., \"abbrevgroup:excluded=[Ph,COOH,Val]\"" + LINE_SEP
            + "  absentchiralflag               detect absent chiral flag" + LINE_SEP
            + "  absolutestereoconfiguration    detect molecules in which all asymmetric" + LINE_SEP
            + "                                 centers have absolute stereo configuration" + LINE_SEP
            + "  alias                          detect atoms with alias" + LINE_SEP
            + "  aromaticity                    (deprecated) use aromaticityerror" + LINE_SEP
            + "  aromaticityerror               detect aromaticity errors with the given" + LINE_SEP
            + "                                 aromatization type (default: general)" + LINE_SEP
            + "    :basic                       basic aromaticity errors" + LINE_SEP
            + "    :loose                       loose aromaticity errors" + LINE_SEP
            + "    :general                     general aromaticity errors" + LINE_SEP
            + "  atommap                        detect atoms with map number" + LINE_SEP
            + "  atomqueryproperty              detect all or specified atom query properties" + LINE_SEP
            + "    :H=[true|false]              hydrogen count" + LINE_SEP
            + "    :X=[true|false]              connection count" + LINE_SEP
            + "    :D=[true|false]              explicit connection count" + LINE_SEP
            + "    :R=[true|false]              ring count" + LINE_SEP
            + "    :h=[true|false]              implicit hydrogen count" + LINE_SEP
            + "    :r=[true|false]              smallest ring count" + LINE_SEP
            + "    :a=[true|false]              aromaticity" + LINE_SEP
            + "    :s=[true|false]              substitution count" + LINE_SEP
            + "    :u=[true|false]              unsaturation" + LINE_SEP
            + "    :rb=[true|false]             ring bond count" + LINE_SEP
            + "  atomvalue                      detect atoms with atom value" + LINE_SEP
            + "  atropisomer                    detect atropisomers" + LINE_SEP
            + "  attacheddata                   detect atoms with attached data" + LINE_SEP
            + "  bondangle                      detect unpreferred bond angles in 2d" + LINE_SEP
            + "  bondlength                     detect bonds that are too long or too short" + LINE_SEP
            + "  chiralflag                     detect set chiral flag" + LINE_SEP
            + "  chiralflagerror                detect incorrectly set chiral flag" + LINE_SEP
            + "  circularrgroup                 (deprecated) use circularrgroupreference" + LINE_SEP
            + "  circularrgroupreference        detect circular R-group references" + LINE_SEP
            + "  coordsystem                    detect invalid coordination systems" + LINE_SEP
            + "  covalentcounterion             detect covalent counterions" + LINE_SEP
            + "  crosseddoublebond              detect crossed double bonds" + LINE_SEP
            + "  doublebondstereoerror          detects non-stereo double bonds with either" + LINE_SEP
            + "                                 double bond stereo configuration" + LINE_SEP
            + "  empty                          detect items without atoms" + LINE_SEP
            + "  explicith                      detect all or specified explicit hydrogens" + LINE_SEP
            + "    :lonely=[true|false]         lonely explicit hydrogens" + LINE_SEP
            + "    :mapped=[true|false]         mapped explicit hydrogens" + LINE_SEP
            + "    :charged=[true|false]        charged explicit hydrogens" + LINE_SEP
            + "    :isotopic=[true|false]       isotopic explicit hydrogens" + LINE_SEP
            + "    :radical=[true|false]        radical explicit hydrogens" + LINE_SEP
            + "    :wedged=[true|false]         wedged explicit hydrogens" + LINE_SEP
            + "    :hconnected=[true|false]     hydrogen connected to hydrogen atom" + LINE_SEP
            + "    :polymerendgroup=[true|false]  hydrogen connected to a SRU S-group" + LINE_SEP
            + "    :sgroup=[true|false]         hydrogen which is the only atom in an S-group" + LINE_SEP
            + "    :sgroupend=[true|false]      hydrogen connected to a Superatom S-group" + LINE_SEP
            + "    :valenceerror=[true|false]   hydrogen connected to an atom which has" + LINE_SEP
            + "                                 valence error" + LINE_SEP
            + "    :bridgehead=[true|false]     hydrogen connected to a bridgehead atom" + LINE_SEP
            + "  explicitlp                     detect explicit lone pairs" + LINE_SEP
            + "  ezdoublebond                   detect if a double bond can be cis or trans" + LINE_SEP
            + "  isotope                        detect isotopes" + LINE_SEP
            + "  metallocene                    detect incorrect metallocene representations" + LINE_SEP
            + "  missingatommap                 detect atoms without map numbers" + LINE_SEP
            + "  missingrgroup                  (deprecated) use missingrgroupreference" + LINE_SEP
            + "  missingrgroupreference         detect missing R-group definitions" + LINE_SEP
            + "  moleculecharge                 detect non-neutral molecules" + LINE_SEP
            + "  multicenter                    detect multicenters" + LINE_SEP
            + "  multicomponent                 detect molecules containing disconnected parts" + LINE_SEP
            + "  multiplestereocenter           detect molecules with multiple stereocenters" + LINE_SEP
            + "  ocr                            detect drawings that originates from" + LINE_SEP
            + "                                 incorrect optical structure recognition" + LINE_SEP
            + "  overlappingAtoms               detect atoms that are too close to each other" + LINE_SEP
            + "  overlappingBonds               detect bonds that are too close to each other" + LINE_SEP
            + "  pseudoatom                     detect pseudo atoms" + LINE_SEP
            + "    :excluded=[...]              exclude the following atom labels during check;" + LINE_SEP
            + "                                 set comma-separated list of pseudo atom labels,"
            + LINE_SEP
            + "                                 e.g., \"pseudoatom:excluded=[Del,Var]\"" + LINE_SEP
            + "  queryatom                      detect query atoms" + LINE_SEP
            + "  querybond                      detect query bonds" + LINE_SEP
            + "  racemate                       detect asymmetric tetrahedral atoms without" + LINE_SEP
            + "                                 specific stereo configuration" + LINE_SEP
            + "  radical                        detect radical atoms" + LINE_SEP
            + "  rare                           (deprecated) use rareelement" + LINE_SEP
            + "  rareelement                    detect rare elements" + LINE_SEP
            + "  ratom                          detect specified type of R-atoms" + LINE_SEP
            + "    :all=[true|false]            all type of R-atoms" + LINE_SEP
            + "    :disconnected=[true|false]   disconnected type of R-atoms" + LINE_SEP
            + "    :generic=[true|false]        generic type of R-atoms" + LINE_SEP
            + "    :linker=[true|false]         linker type of R-atoms" + LINE_SEP
            + "    :nested=[true|false]         nested type of R-atoms" + LINE_SEP
            + "  reactingcenterbondmark         detect bonds with reacting center bond marks" + LINE_SEP
            + "  reactionmap                    (deprecated) use reactionmaperror" + LINE_SEP
            + "  reactionmaperror               detect reactions with invalid atom mapping" + LINE_SEP
            + "  relativestereo                 detect multiple stereogenic center groups" + LINE_SEP
            + "  rgroupattachmenterror          detect all R-group attachment errors" + LINE_SEP
            + "  ringstrainerror                detect small rings with trans or cumulative " + LINE_SEP
            + "                                 double bonds, or triple bond" + LINE_SEP
            + "  solvent                        detect common solvents appearing" + LINE_SEP
            + "                                 by a main component" + LINE_SEP
            + "  staratom                       detect star atoms" + LINE_SEP
            + "  stereocarebox                  detect stereo search markers on double bonds" + LINE_SEP
            + "  stereoinversionretentionmark   detect reaction inversion/retention marks" + LINE_SEP
            + "                                 on atoms" + LINE_SEP
            + "  straightdoublebond             detect undefined double bond stereo layout" + LINE_SEP
            + "  substructure:[smarts]          detect the given SMARTS structure" + LINE_SEP
            + "                                 as a substructure in the original molecule" + LINE_SEP
            + "  unbalancedreaction             detect reactions with orphan atoms" + LINE_SEP
            + "  unusedrgroup                   (deprecated) use unusedrgroupreference" + LINE_SEP
            + "  unusedrgroupreference          detect unused R-group definitions" + LINE_SEP
            + "  valence                        (deprecated) use valenceerror" + LINE_SEP
            + "  valenceerror                   detect valence errors" + LINE_SEP
            + "  valenceproperty                detect atoms with all or specified" + LINE_SEP
            + "                                 valence properties" + LINE_SEP
            + "    :defaultvalence=[true|false]     default valence properties" + LINE_SEP
            + "    :nondefaultvalence=[true|false]  non-default valence properties" + LINE_SEP
            + "  wedge                          (deprecated) use wedgeerror" + LINE_SEP
            + "  wedgeerror                     detect incorrect wedge bonds" + LINE_SEP
            + "  wigglybond                     detect wiggly bonds on chiral centers" + LINE_SEP
            + "  wigglydoublebond               detect non_stereo double bonds with wiggly " + LINE_SEP
            + "                                 representation connected to a double bond";
    /**
     * Text printed for -hf, listing the fixer action names that may appear in an action string
     * configuration after a checker name, as in the isotope example of the usage text.
     */
    private static final String FIXER_ACTION_STRING_HELP
            = "Valid fixer actions (strings) are:" + LINE_SEP
            + "  addchiralflag             add chiral flag to the molecule" + LINE_SEP
            + "  aliastoatom               remove aliases from atoms" + LINE_SEP
            + "  aliastocarbon             (deprecated) use converttocarbon" + LINE_SEP
            + "  aliastogroup              convert atoms with aliases to abbreviated groups" + LINE_SEP
            + "                            if the alias is recognized" + LINE_SEP
            + "  clean                     calculate 2D coordinates" + LINE_SEP
            + "  clearabsstereo            (deprecated) use removeinvalidchiralflag" + LINE_SEP
            + "  contractgroup             contract all abbreviated groups" + LINE_SEP
            + "  converttoelementalform    convert isotopes into elemental atoms" + LINE_SEP
            + "  converttocarbon           remove alias values from atoms and" + LINE_SEP
            + "                            convert the atom to a carbon" + LINE_SEP
            + "  converttoionicform        convert covalent counterions to ionic form" + LINE_SEP
            + "  converttometalloceneform  convert non-standard metallocene representations" + LINE_SEP
            + "  converttoplaindoublebond  convert non-stereo double bonds with invalid" + LINE_SEP
            + "                            stereo mark to plain double bonds" + LINE_SEP
            + "  converttosingle           (deprecated) use converttosinglebond" + LINE_SEP
            + "  converttosinglebond       convert faulty bonds to single bonds" + LINE_SEP
            + "  converttowigglydoublebond convert non-stereo double bond represented by" + LINE_SEP
            + "                            crossed double bond to wiggly bond representation" + LINE_SEP
            + "                            into coordinated multicenter representation" + LINE_SEP
            + "  crosseddoublebond         convert non-stereo double bond represented by" + LINE_SEP
            + "                            wiggly bond to crossed double bond representation" + LINE_SEP
            + "  crossedtowiggly           (deprecated) use converttowigglydoublebond" + LINE_SEP
            + "  dearomatize               convert aromatic rings into Kekule form" + LINE_SEP
            + "  expandgroup               expand all abbreviated groups if it is possible" + LINE_SEP
            + "  fixmetallocene            converts metallocenes to coordinative multicenter layout" + LINE_SEP
            + "  fixrgroupattachment       add missing attachments points to members" + LINE_SEP
            + "                            with single location" + LINE_SEP
            + "  fixunusedrgroups          delete unreferenced R-group definitions" + LINE_SEP
            + "  fixvalence                correct valence problem by removing hydrogens" + LINE_SEP
            + "                            or setting charges" + LINE_SEP
            + "  mapmolecule               add atom maps to each atom of the molecule" + LINE_SEP
            + "  mapreaction               add atom maps to the reaction" + LINE_SEP
            + "  neutralize                remove charges from the molecule" + LINE_SEP
            + "  partialclean              recalculate parts of the atom coordinates for 2D layout" + LINE_SEP
            + "  pseudotogroup             convert pseudo atoms to abbreviated groups" + LINE_SEP
            + "                            if pseudo label is a known abbreviated group" + LINE_SEP
            + "  rearomatize               dearomatize the molecule and aromatize it again" + LINE_SEP
            + "  removealias               remove alias values from atoms" + LINE_SEP
            + "  removeatom                remove the problematic atoms from the molecule" + LINE_SEP
            + "  removeatommap             remove atom map numbers" + LINE_SEP
            + "  removeatomqueryproperty   remove atom query properties" + LINE_SEP
            + "  removeatomvalue           remove atom values" + LINE_SEP
            + "  removeattacheddata        remove data attached to atoms" + LINE_SEP
            + "  removebond                remove problematic bonds from the molecule" + LINE_SEP
            + "  removeexplicith           remove explicit hydrogens" + LINE_SEP
            + "  removeinvalidchiralflag   remove the chiral flag" + LINE_SEP
            + "  removereactingcenterbondmark" + LINE_SEP
            + "                            remove reacting center bond marks" + LINE_SEP
            + "  removestereoinversionretentionmark" + LINE_SEP
            + "                            remove stereo inversion retention mark" + LINE_SEP
            + "  removeradical             convert radicals to non_radical atoms" + LINE_SEP
            + "  removestereocarebox       remove stereo search markers from double bonds" + LINE_SEP
            + "  removevalenceproperty     remove valence properties from atoms" + LINE_SEP
            + "  removezcoordinate         set the z-coordinates of atoms to zero" + LINE_SEP
            + "  ungroup                   ungroup all abbreviated groups" + LINE_SEP
            + "  wedgeclean                recalculate the orientation of wedge bonds";
    /**
     * Filled by JCommander at the start of run. Until run has been called it is null, so every
     * predicate such as isFixing or isHelpPrinting depends on run having parsed the arguments
     * first.
     */
    private StructureCheckOptions options;
    /**
     * Set to true only when run reaches its end. Help output, a configuration error without -ic,
     * and exceptions thrown before the main try block all leave it false.
     */
    private boolean isDone = false;
    /**
     * Indicator for errors occurred during any molecule check /fix
     */
    private boolean isErrorOccurred = false;
    /**
     * Starts as a sink that discards every byte and is replaced by a file stream only when -l is
     * given. Stack traces printed here before that point, or without -l, are silently dropped.
     */
    private PrintStream logStream;
    /**
     * Created on first use by getReportStream and cached, so repeated calls return the same
     * stream.
     */
    private PrintStream reportStream = null;
    /**
     * Destination for molecules that pass. setupOutput replaces the System.out default, and null
     * means accepted molecules are not written at all.
     */
    private OutputStream outputStream = System.out;
    /**
     * Destination for molecules that fail. It may be the same object as outputStream (single
     * output type), which is what lets the two exporter getters share one exporter.
     */
    private OutputStream discardedStream = System.out;
    /**
     * Created lazily by getOutputExporter. It can end up as the same instance as discardedExporter
     * when both streams are identical.
     */
    private MolExporter outputExporter = null;
    /**
     * Created lazily by getDiscardedExporter, with the same sharing rule as outputExporter.
     */
    private MolExporter discardedExporter = null;
    /**
     * Template report logger. run assigns it only when both a report pattern and a report path
     * were given, and it stays null otherwise.
     */
    private TemplateBasedLogger reporter;
    /**
     * Logger that records check results as molecule properties. run adds it only when reporting is
     * enabled and -rp is set.
     */
    private PropertyCheckerLogger propertyReporter;
    /**
     * Parsed form of the -rt option. It stays null when no pattern was given, and then no template
     * reporter is built.
     */
    private CheckerLogPattern reportPattern;

    /**
     * The class responsible for the cli application.
     */
    public StructureCheck() {
        // Log stream whose write method ignores every byte. Error and stack-trace calls made
        // before a log file is opened, or when none is requested, therefore produce no output
        // instead of failing on a null stream.
        logStream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        });
    }

    /**
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Any exception that escapes run, such as the IllegalArgumentException from a bad log
        // path, configuration source or output option, ends up here. Only its message is reported
        // on standard error.
        StructureCheck check = new StructureCheck();
        try {
            check.run(args);
        } catch (Exception e) {
            check.printError(e.getMessage());
        }
    }

    /**
     * Runs the cli application with predefined arguments;
     *
     * @param args command line arguments
     */
    public void run(String[] args) {
        // Standard input is the default source, used when no input arguments are given. In the
        // file branch this variable is reassigned to one stream per argument.
        InputStream inputStream = System.in;

        options = new StructureCheckOptions();
        // The JCommander constructor parses args straight into the fields of options as a side
        // effect. The parser object itself is not kept.
        new JCommander(options, args);

        // The help switches are checked in a fixed priority: checker action help, then fixer
        // action help, then general help. Each one returns before any file is opened or any stream
        // is replaced.
        if (isCheckerActionHelpPrinting()) {
            printCheckerActionHelp();
            return;
        }

        if (isFixerActionHelpPrinting()) {
            printFixerActionHelp();
            return;
        }

        // isHelpPrinting is also true when -c is missing or empty, so a run without a
        // configuration prints the usage text instead of failing later on a null config path.
        if (isHelpPrinting()) {
            printHelp();
            return;
        }

        // Same test as isLogging. The log file is opened before the configuration is read so that
        // later failures can write their stack traces to it.
        if (options.logPath != null && !options.logPath.isEmpty()) {
            File logFile = new File(options.logPath);

            try {
                // FileOutputStream truncates an existing log file, so each run starts with a fresh
                // log.
                logStream = new PrintStream(new FileOutputStream(logFile));
            } catch (FileNotFoundException e) {
                printError("Log file can not be written.");
                // At this point logStream is still the discarding sink, so the trace goes nowhere.
                // Only the printError message on standard error is visible before the exception
                // propagates out of run.
                e.printStackTrace(logStream);
                throw new IllegalArgumentException(e);
            }
        }

        // This option is accepted by the parser, but its only effect is this warning on standard
        // error.
        if (options.ocr) {
            System.err.println("WARNING: \"--discard-scan-erros\" option is ignored.");
        }

        ConfigurationReader checkerConfigurationReader = null;
        // The -c value is resolved in three steps. A readable regular file is parsed as XML.
        // Otherwise the value is tried as a URL whose stream is parsed as XML. A value that is not
        // a valid URL at all, such as "aromaticity..valence", becomes an action string.
        File configFile = new File(options.config);
        if (configFile.canRead() && configFile.isFile()) {
            try {
                checkerConfigurationReader = new XMLBasedConfigurationReader(new FileInputStream(configFile));
            } catch (FileNotFoundException e) {
                printError("Configuration file is not readable!");
                e.printStackTrace(logStream);
                throw new IllegalArgumentException(e);
            }
        } else {
            try {
                // new URL succeeds only for strings with a protocol prefix the JVM recognises.
                // Plain action strings have none and fail with MalformedURLException.
                URL url = new URL(options.config);
                checkerConfigurationReader
                        = new XMLBasedConfigurationReader(url.openStream());
            } catch (MalformedURLException e) {
                // Reached for any value without a recognised protocol. This is the normal path for
                // inline configurations such as "bondlength" or "isotope->converttoelementalform".
                checkerConfigurationReader = new ActionStringBasedConfigurationReader(options.config);
            } catch (IOException e) {
                // A well-formed URL whose stream cannot be opened is treated as fatal, unlike a
                // malformed one, which falls back to an action string.
                printError("Configuration URL is not readable!");
                e.printStackTrace(logStream);
                throw new IllegalArgumentException(e);
            }
        }

        // The pattern is parsed before setupOutput, so a bad pattern fails before any output file
        // is created or truncated.
        if (options.reportPattern != null) {
            reportPattern = CheckerLogPattern.parse(options.reportPattern);
        }
        // setupOutput sits outside the try block below, so its IllegalArgumentException for
        // conflicting -o/-d/-t combinations propagates through run to main.
        setupOutput();

        try {
        	// Validate the configuration and exit on errors unless they are ignored
            String errors = validateConfiguration(checkerConfigurationReader); 
            // An empty result means no checker in the configuration was an InvalidChecker.
            // Otherwise the collected messages are printed as they are, one per line.
            if (!errors.isEmpty()) {
            	System.err.print(errors);
            	// Without -ic, the run stops here after printing the errors, with no molecule read
            	// and isDone left false. With -ic, processing continues using the remaining
            	// checkers.
            	if (!options.ignoreConfigurationErrors) {
            		return;
            	}
            }
            
            CheckerRunner runner = new AdvancedCheckerRunner(checkerConfigurationReader);

            // Before any molecule is processed, every configured checker whose fix mode is ASK is
            // switched to FIX. Checkers with any other fix mode are left unchanged.
            for (StructureChecker checker : runner.getCheckerConfiguration()) {
                if (FixMode.ASK.equals(checker.getDescriptor().getFixMode())) {
                    checker.getDescriptor().setFixMode(FixMode.FIX);
                }
            }
            // The runner gets one logger group, and the optional template and property reporters
            // are added to it. Each checker result therefore reaches every enabled reporter
            // through that single logger.
            CheckerLoggerGroup group = new CheckerLoggerGroup();
            ((AdvancedCheckerRunner) runner).setLogger(group);
            // Configuration errors have already been reported and gated by validateConfiguration
            // above, so the runner is told to ignore them rather than stop on them.
            runner.setIgnoreConfigurationErrors(true);
            // A template report needs both -rt and a report path. With only -rt, reportPattern is
            // parsed but no reporter is created.
            if (reportPattern != null && options.reportPath != null) {
                reporter = new TemplateBasedLogger(reportPattern, getReportStream());
                // The input argument list is handed to the reporter. It is null or empty when
                // molecules come from standard input.
                reporter.setEntryInfo(options.files);
                if (options.reportFormat != null) {
                    reporter.setFormat(options.reportFormat);
                }
                group.add(reporter);
            }
            // isReporting is the inverse of noReport, so property reports need reporting left
            // enabled as well as -rp set.
            if (isReporting() && options.reportProperty) {
                propertyReporter = new PropertyCheckerLogger();
                group.add(propertyReporter);
            }

            // With no input arguments everything is read from standard input, and "System.in" is
            // used as the input name in error messages.
            if (options.files == null || options.files.isEmpty()) { // read from STDIN
                processInput(inputStream, runner, "System.in");
                // The exporters are closed only after the single standard input has been consumed,
                // because they are created on first write and kept for the whole run.
                if (discardedExporter != null) {
                    discardedExporter.close();
                }
                if (outputExporter != null) {
                    outputExporter.close();
                }
            } else {
				// read from input files if exist
				for (String input : options.files) {
					// Each argument is either an existing file path or literal molecule text. See
					// createInputStream for how the choice is made.
					inputStream = createInputStream(input);
					processInput(inputStream, runner, input);
				}
				// In the file branch the exporters stay open across all inputs. Every file's
				// molecules therefore go into the same output and discarded destinations, and the
				// exporters are closed only after the last file.
				if (discardedExporter != null) {
					discardedExporter.close();
				}
				if (outputExporter != null) {
					outputExporter.close();
				}
            }

            // The logger group and report stream are closed only when a template reporter exists.
            // A property reporter on its own does not trigger this close.
            if (reporter != null) {
                group.close();
                // getReportStream returns the cached stream created when the reporter was built,
                // so this call does not open a new file.
                if (getReportStream() != null) {
                    getReportStream().close();
                }
            }
        } catch (IllegalArgumentException e) {
            // Errors raised inside processing, such as exporter creation or unignored import
            // failures, are reported here and end the run. isDone is still set below.
            printError(e.getMessage());
            e.printStackTrace(logStream);
        } catch (Exception e) {
            printError(e.getMessage());
            e.printStackTrace(logStream);
        }
        // Reached after normal completion or after an exception caught above, but not after the
        // early returns for help or configuration errors.
        isDone = true;
    }

    /**
     * Gathers the error messages of all InvalidChecker entries in list order, each followed by a
     * newline. For example, a configuration with two invalid actions yields a two-line string, and
     * a fully valid one yields an empty string.
     */
    private String validateConfiguration(ConfigurationReader checkerConfigurationReader){
        StringBuilder builder = new StringBuilder();
        for (StructureChecker checker : checkerConfigurationReader.getCheckerList()) {
            if (checker instanceof InvalidChecker) {
                builder.append(((InvalidChecker) checker).getErrorMessage());
                builder.append("\n");
            }
        }
        return builder.toString();
    }
    
    /**
     * Maps the output type to the two destination streams. A null stream means that category is
     * dropped, and the single type shares one stream object between both categories.
     */
    private void setupOutput() {
        switch (options.type) {
            // The accepted type rejects -d. discardedStream becomes null, so getDiscardedExporter
            // returns null and failing molecules are not written anywhere.
            case Accepted:
                if (options.discardedPath != null && !options.discardedPath.isEmpty()) {
                    throw new IllegalArgumentException("For output type \"accepted\" the following parameter is not usable: -d --discarded");
                }
                outputStream = createOutputStream(options.outputPath);
                discardedStream = null;
                break;
            // The discarded type rejects -o. outputStream becomes null, so passing molecules are
            // skipped and only failing ones are written.
            case Discarded:
                if (options.outputPath != null && !options.outputPath.isEmpty()) {
                    throw new IllegalArgumentException("For output type \"discarded\" the following parameter is not usable: -o --output");
                }
                outputStream = null;
                discardedStream = createOutputStream(options.discardedPath);
                break;
            // The separated type needs at least one of -o or -d. A missing one falls back to
            // System.out through createOutputStream. For example, "-t separated -d bad.smi" sends
            // accepted molecules to standard output and failing ones to bad.smi.
            case Separated:
                if ((options.discardedPath != null && !options.discardedPath.isEmpty())
                        || (options.outputPath != null && !options.outputPath.isEmpty())) {
                    outputStream = createOutputStream(options.outputPath);
                    discardedStream = createOutputStream(options.discardedPath);
                } else {
                    throw new IllegalArgumentException("For output type \"separated\" must define one of the following: -o --output; -d --discarded");
                }
                break;
            // The single type, the default, aliases both fields to one stream object. This
            // identity is what the exporter getters check to reuse one exporter for both
            // categories.
            default:
                outputStream = createOutputStream(options.outputPath);
                discardedStream = outputStream;
                break;
        }
    }

    /**
     * Reads molecules one at a time, runs check or fix on each, and routes it by the result.
     * Errors in a single molecule are logged and skipped. Import errors either skip the molecule
     * or abort, depending on -g. An IOException aborts only this input.
     */
    private void processInput(InputStream inputStream, CheckerRunner runner, String name) throws IOException, MolExportException {
        MolImporter importer = null;
        try {
            importer = new MolImporter(inputStream);
            long inputCounter = 0;
            Molecule tempMol = null;
            // The first read primes the loop. An empty input yields null immediately, so the loop
            // body never runs.
            boolean endReached = (tempMol = importer.read()) == null;

            while (!endReached) {
                // One-based position of the current molecule, used in error messages. It also
                // advances for a molecule whose import failed under -g, so later indices still
                // match their position in the input.
                inputCounter++;
                try {

                    // tempMol is null only after an import error ignored with -g. That slot is
                    // counted but neither checked nor written.
                    if (tempMol != null) {
                        runner.setMolecule(tempMol);
                        boolean moleculeFailed;
                        if (isFixing()) {
                            // The result is kept per molecule. The flag stays set once any
                            // molecule failed during the run.
                            moleculeFailed = !runner.fix();
                        } else {
                            // In check mode a molecule fails when checkAndWait returns a non-empty
                            // result. In fix mode it fails when fix returns false.
                            moleculeFailed = !runner.checkAndWait().isEmpty();
                        }
                        // The OR-assignment makes the run-wide flag sticky: one failing molecule
                        // among a thousand still leaves isErrorOccurred true at the end.
                        isErrorOccurred |= moleculeFailed;
                        if (moleculeFailed) {
                            // The exporter getters return null when the matching stream is null
                            // (accepted or discarded output types), and then the molecule is
                            // dropped silently.
                            if (getDiscardedExporter() != null) {
                                getDiscardedExporter().write(tempMol);
                            }
                        } else {
                            if (getOutputExporter() != null) {
                                getOutputExporter().write(tempMol);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from checking, fixing or exporting a single molecule are reported
                    // with the input name and index, and the loop moves on to the next molecule.
                    printError("Checking/fixing molecule caused error: "
                            + e.getClass().getName()
                            + ", message: "
                            + e.getMessage(), name, inputCounter);
                    e.printStackTrace(logStream);
                }

                try {
                    // The next read happens outside the per-molecule try, so an import failure is
                    // handled separately from a check failure.
                    endReached = (tempMol = importer.read()) == null;
                } catch (MolFormatException ex) {
                    ex.printStackTrace(logStream);
                    String message = "Importing molecule caused error: "
                            + ex.getClass().getName()
                            + ", message: "
                            + ex.getMessage();
                    // With -g, the molecule that failed to import is skipped and reading
                    // continues. Without it, the wrapped exception leaves processInput and ends
                    // the run.
                    if (options.ignoreErrors) {
                        tempMol = null;
                        printError(message, name, inputCounter);
                    } else {
                        ex.printStackTrace(logStream);
                        throw new MolFormatException(message, ex);
                    }
                }
            }
        } catch (IOException e) {
            // On an IOException the input stream is closed and the input is reported as skipped.
            // The exception is not rethrown, so run goes on to the next argument.
            if (inputStream != null) {
                inputStream.close();
            }
            printError("Can't process input: " + name + " skipping.");
            e.printStackTrace(logStream);
        } finally {
            // The importer is closed whether the input ended normally or failed. The shared
            // exporters stay open for later inputs.
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * Writes a located error to the log and to standard error. For example, input "in.sdf" and
     * index 3 produce the header "Error occurred at input [in.sdf] in molecule [3]:" followed by
     * the message.
     */
    private void printError(String error, String input, long moleculeIndex) {
        if (logStream != null) {
            logStream.println("Error occurred at input [" + input + "] in molecule [" + moleculeIndex + "]: ");
            logStream.println(error);
        }
        System.err.println("Error occurred at input [" + input + "] in molecule [" + moleculeIndex + "]:");
        System.err.println(error);
    }

    /**
     * Unlocated variant used for setup and file-level failures. On standard error the header and
     * the message share one line.
     */
    private void printError(String error) {
        if (logStream != null) {
            logStream.println("Error occurred:");
            logStream.println(error);
        }
        System.err.println("Error occurred: " + error);
    }

    /**
     * An argument that names an existing path is opened as a file. Any other argument is treated
     * as molecule text, so "CCO" becomes a byte stream of those characters encoded with the
     * platform default charset.
     */
    private InputStream createInputStream(String inputString) {
        InputStream inputStream = null;
        File inputFile = new File(inputString);

        // exists() is also true for directories. Opening one then fails with
        // FileNotFoundException, which is rethrown as IllegalArgumentException and stops the run.
        if (inputFile.exists()) {
            try {
                inputStream = new FileInputStream(inputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace(logStream);
                throw new IllegalArgumentException(e);
            }
        } else {
            inputStream = new ByteArrayInputStream(inputString.getBytes());
        }
        return inputStream;
    }

    /**
     * A null or empty path means standard output. Any other path is opened with FileOutputStream,
     * which truncates an existing file.
     */
    private OutputStream createOutputStream(String path) {
        if (path == null || path.isEmpty()) {
            return System.out;
        }
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace(logStream);
            throw new IllegalArgumentException(e);
        }
        // The path of each file opened for output is echoed on standard output during setupOutput.
        System.out.println(path);
        return outputStream;
    }

    private void printHelp() {
        System.out.println(HELP_STRING);
    }

    private void printCheckerActionHelp() {
        System.out.println(CHECKER_ACTION_STRING_HELP);
    }

    private void printFixerActionHelp() {
        System.out.println(FIXER_ACTION_STRING_HELP);
    }

    /**
     * Fix mode is on when either the -x flag or "--mode fix" is given. Either one is enough.
     */
    protected boolean isFixing() {
        return options.fix || options.mode.equals(StructureCheckOptions.Mode.Fix);
    }

    /**
     * True for -h and also whenever no configuration string was supplied, which is why run checks
     * this before reading the configuration.
     */
    protected boolean isHelpPrinting() {
        return options.help || options.config == null || options.config.isEmpty();
    }

    protected boolean isCheckerActionHelpPrinting() {
        return options.helpCheckerAction;
    }

    protected boolean isFixerActionHelpPrinting() {
        return options.helpFixerAction;
    }

    /**
     * Reporting is on by default and off only when noReport is set. This also controls the ":T"
     * format option added in the exporter getters.
     */
    protected boolean isReporting() {
        return !options.noReport;
    }

    protected boolean isDone() {
        return isDone;
    }

    /**
     * Same condition run uses to decide whether to open a log file.
     */
    protected boolean isLogging() {
        return options.logPath != null && !options.logPath.isEmpty();
    }

    /**
     * @deprecated This method will be removed. Use {@link StructureCheck#isErrorOccurred() } instead.
     * @return true if there is an error
     */
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JUL_01_2021)
    public boolean isErrorOccured() {
        // Returns the same run-wide flag as isErrorOccurred.
        return isErrorOccurred;
    }

    /**
     *
     * @return indicator for problematic molecules
     */
    public boolean isErrorOccurred() {
        // True once any molecule failed a check or a fix during run. It stays false for a run that
        // stopped before processing.
        return isErrorOccurred;
    }

    /**
     * Matches format names ending in "smiles" or "smarts". For example, "smiles" matches, while
     * "sdf" or "smiles:u" do not, because the suffix test sees the options part.
     */
    private static boolean isDaylightFormatWithoutOptions(String format) {
        return format != null
                && (format.endsWith("smiles") || format.endsWith("smarts"));
    }

    /**
     * Creates the accepted-molecule exporter on first call. When both streams are the same object
     * and the discarded exporter already exists, that instance is reused so both categories share
     * one exporter on the shared stream.
     */
    private MolExporter getOutputExporter() throws Exception {
        if (outputExporter == null) {
            // With reporting on and a bare SMILES or SMARTS format, the format string gets a ":T"
            // option followed by the reportProperty value. Every other format is passed to
            // MolExporter unchanged.
            String header = (isDaylightFormatWithoutOptions(options.format) && !options.noReport)
                    ? (options.format + ":T" + options.reportProperty) : options.format;
            if (discardedStream != null && outputStream != null && discardedStream.equals(outputStream) && discardedExporter != null) {
                 outputExporter = discardedExporter;
            } else if (outputStream != null) {
                try {
                    outputExporter = new MolExporter(outputStream, header);
                } catch (Exception e) {
                    printError("Output molecule file can not be written!");
                    e.printStackTrace(logStream);
                    // The failure is reported here and then rethrown, so the per-molecule handler
                    // in processInput reports it a second time with the input position.
                    throw e;
                }
            }
        }
        return outputExporter;
    }

    /**
     * Mirror of getOutputExporter for failing molecules. Whichever getter runs first creates the
     * shared exporter for the single output type, and the other getter reuses it.
     */
    private MolExporter getDiscardedExporter() throws Exception {
        if (discardedExporter == null) {
            String header = (isDaylightFormatWithoutOptions(options.format) && !options.noReport)
                    ? (options.format + ":T" + options.reportProperty) : options.format;
            // Reuse needs identical stream objects, which only the single output type produces.
            // Separated output with both paths missing gets two distinct exporters on System.out.
            if (discardedStream != null && outputStream != null && discardedStream.equals(outputStream) && outputExporter != null) {
                discardedExporter = outputExporter;
            } else if (discardedStream != null) {
                try {
                    discardedExporter = new MolExporter(discardedStream, header);
                } catch (Exception e) {
                    printError("Discarded molecule file can not be written!");
                    e.printStackTrace(logStream);
                    throw e;
                }
            }
        }
        return discardedExporter;
    }

    /**
     * Opens the report file on first call and caches it. An empty or missing report path falls
     * back to standard output. Later calls return the cached stream without reopening.
     */
    private PrintStream getReportStream() throws FileNotFoundException {
        if (reportStream == null) {
            try {
                if (options.reportPath != null && !options.reportPath.isEmpty()) {
                    reportStream = new PrintStream(options.reportPath);
                } else {
                    reportStream = System.out;
                }
            } catch (FileNotFoundException e) {
                printError("Report file can not be written!");
                e.printStackTrace(logStream);
                throw e;
            }
        }
        return reportStream;
    }

    /**
     *
     * @return current {@link TemplateBasedLogger}
     */
    public TemplateBasedLogger getReporter() {
        // Non-null only after run built a template reporter, which requires both a report pattern
        // and a report path.
        return reporter;
    }
}
