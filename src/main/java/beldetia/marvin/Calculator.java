/*
 * Runs the cxcalc command line: it finds command names among the arguments, sorts them into
 * plugin, service and calculator commands, reads molecules from files, literal strings or standard
 * input, runs every command on each molecule and writes the results as a table, SDF or MRV. A
 * static initializer loads plugin records from properties files, service descriptors and
 * calculator commands into shared tables keyed by lower-case name. main builds one CLQ per command
 * and a logger, then run either processes molecules one at a time in runSingle or hands a
 * CalculatorInputProducer and a CalculatorWorkUnitFactory to a ConcurrentProcessor. Both paths end
 * each molecule as an Object[] of per-command results with the molecule in the last slot, which
 * consume formats. Warnings collect in the errors buffer and are printed by closeOutput in verbose
 * mode.
 */
package beldetia.marvin;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.CalculatorRunner;
import beldetia.calculator.DBLogger;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.CalculatorResultAccess;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.ServiceOutput;
import beldetia.marvin.plugin.concurrent.DefaultPluginWorkUnit;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnit;
import beldetia.marvin.services.AbstractChemicalTermsArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import com.beldetia.version.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Molecular calculations (charge calculation, pKa, logp, etc.)
 */

public class Calculator {

    /**
     * Chooses the option passed to the close calls in closeOutput: 1 when true, 2 otherwise. With
     * 1 and an -o file in table mode, the output stream itself is closed.
     */
    public static boolean DIRECT_RUN = true;
    /**
     * Property put on each read molecule holding its 1-based input position. It is the default
     * molecule ID and is removed before a molecule is written so it does not appear in the output.
     */
    private static final String MOLCOUNT_PROP = "_MOLCOUNT";
    /**
     * Sizes the plugin pools (three instances per CPU) and decides whether the multi-threaded
     * processor type is used.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Prefix of the keys stored in the service and calculator parameter maps.
     */
    private static final String DASH = "--";

    /**
     * One plugin record parsed by readPluginConfig; the "-" placeholders are already mapped to
     * null or empty there.
     */
    private static class PluginConfig {
        String name = null;
        String cl = null;
        String jar = null;
        String group = null;
        String parameters = null;
        String tag = null;
        String description = null;
        String helptext = null;
        String exampletext = null;

        public PluginConfig(String name, String cl, String jar,
                String group, String parameters, String tag,
                String description, String helptext, String exampletext) {
            this.name = name;
            this.cl = cl;
            this.jar = jar;
            this.group = group;
            this.parameters = parameters;
            this.tag = tag;
            this.description = description;
            this.helptext = helptext;
            this.exampletext = exampletext;
        }

        /**
         * Splits the parameter spec "short=long:default;..." into rows of {short, long, default}.
         * Example: "p=precision:2;t=type" gives {"p","precision","2"} and {"t","type",null}.
         * Returns null for a blank spec, and each token is expected to contain '='.
         */
        public String[][] getParameterData() {
            if (parameters == null || parameters.trim().length() == 0) {
                return null;
            }
            StringTokenizer st = new StringTokenizer(parameters, ";");
            String[][] p = new String[st.countTokens()][3];
            int t = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int k = token.indexOf('=');
                // The colon is searched from the '=' onwards, so only a colon inside the long-name
                // part splits off a default.
                int l = token.indexOf(':', k);
                p[t][0] = token.substring(0, k);
                if (l != -1) {
                    p[t][1] = token.substring(k + 1, l);
                    p[t][2] = token.substring(l + 1);
                } else {
                    p[t][1] = token.substring(k + 1);
                    p[t][2] = null;
                }
                t++;
            }
            return p;
        }

        public String toString() {
            return name+", "+cl+","+ description + ", " + tag + ", " + helptext;
        }
    }

    /**
     * The InputProducer class is used to read the input molecules from
     * multiple MolImporter objects, one for each input file.
     * The molecules are set as input to every CalculatorPlugin implementation and
     * Output implementations.
     */
    class CalculatorMolInputProducer implements InputProducer {
        /**
         * Counts failed reads too, so molecule numbers keep matching their position in the input.
         */
        private int inMolCount = 0;
        private MolImporter[] importers = null;
        /**
         * Position of the importer being read; it moves on when that importer returns null at its
         * end.
         */
        private int index = 0;
        /**
         * One-molecule lookahead filled by setNext and emptied by getNext.
         */
        private Molecule next = null;

        public CalculatorMolInputProducer(MolImporter[] importers) {
            this.importers = importers;
        }

        /**
         * Reads the next molecule from the specified MolImporter.
         */
        protected Molecule read(MolImporter importer) throws IOException {
            // With ignoreError set, a failing record is skipped by reading again; readMol has
            // already counted and reported it, so the retry reads the following record.
            if (ignoreError) {
                while (true) {
                    try {
                        return readMol(importer);
                    } catch (IOException e) {
                    }
                }
            } else {
                return readMol(importer);
            }
        }

        /**
         * Reads one record, numbering a successful molecule through MOLCOUNT_PROP. Example: after
         * three molecules and one failed record, the next molecule gets "5".
         */
        private Molecule readMol(MolImporter importer) throws IOException {
            Molecule mol = null;
            try {
                mol = importer.read();
            } catch (IOException e) {
                // The failing record still takes a number before the error is reported and
                // rethrown.
                inMolCount++;
                System.err.println("Error reading molecule: "+inMolCount);
                System.err.println(e);
                throw e;
            }
            if (mol != null) {
                inMolCount++;
                mol.setProperty(MOLCOUNT_PROP, String.valueOf(inMolCount));
            }
            return mol;
        }

        /**
         * Fills the lookahead without consuming it, so repeated calls keep answering for the same
         * molecule.
         */
        public boolean hasNext() throws InterruptedException, ExecutionException {
            setNext();
            return (next != null);
        }

        /**
         * The finally empties the lookahead after the value is returned, so the next call reads a
         * new molecule; calling it without hasNext still works because setNext runs first.
         */
        public Object getNext() throws InterruptedException, ExecutionException {
            try {
                setNext();
                return next;
            } finally {
                next = null;
            }
        }

        /**
         * Walks the importers in order until a molecule is found; a null from read means the
         * current importer is at its end, so the index advances. When all are done, next stays
         * null. IOException is wrapped to fit the InputProducer signatures.
         */
        private void setNext() throws ExecutionException {
            try {
                while (next == null && index < importers.length) {
                    next = read(importers[index]);
                    if (next == null) {
                        index++;
                    }
                }
            } catch (IOException e) {
                throw new ExecutionException(e);
            }
        }

        /**
         * Closes the importers in array order, wrapping an IOException as ExecutionException.
         */
        public void close() throws ExecutionException {
            try {
                for (int i = 0; i < importers.length; i++) {
                    importers[i].close();
                }
            } catch (IOException e) {
                throw new ExecutionException(e);
            }
        }
    }

    /**
     * The CalculatorInputProducer extends CompositeInputProducer. Its role
     * is to compose input elements returned by several input producers.
     */
    class CalculatorInputProducer extends CompositeInputProducer {
        /**
         * Combined with AND across all plugins; one plugin that disallows multi-threading makes
         * run pick processor type 2.
         */
        private boolean multiThreadedRunEnabled = true;

        /**
         * Builds one input producer per configured plugin plus a final molecule producer. A
         * repeatable plugin gets a NullInputProducer and a null output slot, which tells the work
         * unit factory to give it its own output. Any other plugin gets a pool of n instances and
         * one output configured here. It fills the enclosing outputs array and may switch off the
         * ID and header columns, so it must run before the work unit factory creates units.
         */
        CalculatorInputProducer(int n, MolImporter[] importers) throws PluginException, IOException {
            // configs.length + 1 producers make each composite input an Object[] with the molecule
            // last, the layout CalculatorWorkUnit.setInput expects.
            InputProducer[] inputProducers = new InputProducer[configs.length + 1];
            outputs = new CalculatorPluginOutput[configs.length];
            for (int i = 0; i < configs.length; i++) {
                CalculatorPlugin plugin = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
                if (plugin.canRepeat()) {
                    inputProducers[i] = new NullInputProducer();
                    outputs[i] = null;
                } else {
                    // Pooled instances let up to n molecules hold a private copy of this plugin at
                    // once; plugins[0] is also the instance used to set up the output.
                    CalculatorPlugin[] plugins = new CalculatorPlugin[n];
                    plugins[0] = plugin;
                    for (int j = 1; j < n; j++) {
                        plugins[j] = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
                    }
                    outputs[i] = getPluginOutput(plugin, !sdfOutput);
                    outputs[i].setParameters(params[i]);
                    // The parameters parsed by the output are given to every pooled instance, so
                    // all copies compute with the same settings.
                    Properties pluginParams = outputs[i].getPluginParameters();
                    outputs[i].setSeparator(separator);
                    outputs[i].setOutputStream(os);
                    for (int j = 0; j < n; j++) {
                        plugins[j].setParameters(pluginParams);
                    }
                    outputs[i].setOutputParameters(plugin.getResultTypes());
                    // A molecular or stream output writes its own data, so the table's ID and
                    // header columns are turned off.
                    if (outputs[i].isMolecular() || outputs[i].isStreamOutput()) {
                        displayID = false;
                        displayHeader = false;
                    }
                    inputProducers[i] = new PluginInputProducer(plugins, configs[i].cl, configs[i].jar, pluginParams);
                    format = null;
                }
                // Applies to repeatable and pooled plugins alike.
                multiThreadedRunEnabled = multiThreadedRunEnabled && plugin.isMultiThreadedRunEnabled();
            }
            inputProducers[configs.length] = new CalculatorMolInputProducer(importers);
            setInputProducers(inputProducers);
        }

        /**
         * Reuses the CalculatorPlugin[] input for every PluginInputProducer.
         */
        public void reuse(CalculatorPlugin[] plugins) {
            for (int i = 0; i < plugins.length; i++) {
                if (inputProducers[i] instanceof PluginInputProducer) {
                    ((PluginInputProducer) inputProducers[i]).reuse(plugins[i]);
                }
            }
        }

        boolean isMultiThreadedRunEnabled() {
            return multiThreadedRunEnabled;
        }
    }

    /**
     * NullInputProducer always returns null for input that calculator repeated
     * plugins use to ensure a loop count for molecule calculation.
     */
    class NullInputProducer implements InputProducer {

        /**
         * Always true, so this producer never ends the input by itself.
         */
        public boolean hasNext() throws InterruptedException, ExecutionException {
            return true;
        }

        /**
         * The null tells CalculatorWorkUnit.setInput to give that plugin's work unit the bare
         * molecule.
         */
        public Object getNext() throws InterruptedException, ExecutionException {
            return null;
        }
    }

    /**
     * PluginInputProducer, when getNext() is called, returns an input element
     * for a plugin that creates a new copy of the plugin.
     */
    class PluginInputProducer extends ReusableInputProducer {
        private String cl = null;
        private String jar = null;
        private Properties params = null;

        /**
         * inputs is the initial pool of plugin instances; class, jar and parameters are kept so
         * more instances can be built.
         */
        public PluginInputProducer(Object[] inputs, String cl, String jar, Properties params) {
            super(inputs);
            this.cl = cl;
            this.jar = jar;
            this.params = params;
        }

        /**
         * Builds a new plugin from the stored class and jar with the shared parameters; a
         * PluginException gives null instead of propagating.
         */
        protected Object createInput() {
            try {
                CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
                plugin.setParameters(params);
                return plugin;
            } catch (PluginException e) {
                return null;
            }
        }
    }

    /**
     * CalculatorWorkUnit extends CompositeWorkUnit in order to calculate some
     * properties for every molecule.
     */
    static class CalculatorWorkUnit extends CompositeWorkUnit {

        /**
         * The last unit is expected to be a SimpleWorkUnit that carries the molecule through.
         */
        public CalculatorWorkUnit(WorkUnit[] workUnits) {
            super(workUnits);
        }

        /**
         * obj is an Object[] where the last object contains a molecule and all
         * other objects are CalculatorPlugin objects. Sets ([CalculatorPlugin,
         * Molecule], Molecule) for every WorkUnit in this CompositeWorkUnit except
         * the last one that simply passes the molecule to the output.
         */
        public void setInput(Object obj) throws ExecutionException {
            // inputs has one entry per plugin unit followed by the molecule.
            Object[] inputs = (Object[]) obj;
            // length is both the index of the last work unit and the index of the molecule in
            // inputs.
            int length = workUnits.length - 1;
            Object target = inputs[length];
            for (int i = 0; i < length; i++) {
                // A non-null entry is a pooled plugin, sent with the molecule as a pair; a null
                // entry comes from a NullInputProducer and the unit gets only the molecule.
                if (inputs[i] != null) {
                    workUnits[i].setInput(new Object[] {inputs[i], target});
                } else {
                    workUnits[i].setInput(target);
                }
            }
            // The pass-through unit gets the molecule so it comes back in the last slot of the
            // composite result, where consume reads it.
            workUnits[length].setInput(target);
        }
    }

    /**
     * Returns its input unchanged; it carries the molecule into the last slot of each result
     * array.
     */
    static class SimpleWorkUnit implements WorkUnit {
        private Object input = null;

        public void setInput(Object obj) throws ExecutionException {
            input = obj;
        }

        public Object call() throws Exception {
            return input;
        }
    }

    /**
     * CalculatorWorkUnitFactory creates CalculatorWorkUnit object where the total
     * size of CompositeWorkUnit equals to the number of CalculatorPluginOutput
     * objects - one for every plugin.
     */
    class CalculatorWorkUnitFactory implements WorkUnitFactory {
        /**
         * Number of plugin work units per composite unit, equal to configs.length.
         */
        private int count = 0;

        public CalculatorWorkUnitFactory(int count) {
            this.count = count;
        }

        /**
         * A null output marks a repeatable plugin, which gets a DefaultPluginWorkUnit with a
         * freshly built output; the second argument is true in table or SDF mode. Pooled plugins
         * get a ReusablePluginWorkUnit. Reads the outputs array, so the CalculatorInputProducer
         * must be built first.
         */
        public WorkUnit createWorkUnit() throws Exception {
            WorkUnit[] workUnits = new WorkUnit[count + 1];
            for (int i = 0; i < count; i++) {
                if (outputs[i] == null) {
                    workUnits[i] = new DefaultPluginWorkUnit(getPluginOutput(i), onlyPluginOutput || sdfOutput);
                } else {
                    workUnits[i] = new ReusablePluginWorkUnit();
                }
            }
            workUnits[count] = new SimpleWorkUnit();
            return new CalculatorWorkUnit(workUnits);
        }
    }

    /**
     * Platform line separator used in every help text and in the warning lines.
     */
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Usage text printed by main when no arguments are given or with -h and no command.
     */
    private static final String helptext = lineSep+
    "Calculator, (C) 1998-2021 Example Software Ltd." + lineSep +
    "version "+ VersionInfo.getVersion() + lineSep +
    "Licenses of additionally used third party programs can be found in license.html" + lineSep +
    "Online version: http://www.vendor.example/marvin/license.html" + lineSep +
    "Runs various molecule calculations: charge, pKa, logP, etc." +lineSep+lineSep+
    "Usage:"+lineSep+
    "  cxcalc [general options] [input files/strings]"+lineSep+
    "       <plugin> [plugin options] [input files/strings]"+lineSep+
    "  cxcalc [general options] [input files]"+lineSep+
    "       <plugin1> [plugin1 options] [input files/strings]"+lineSep+
    "       <plugin2> [plugin2 options] [input files/strings]"+lineSep+
    "       ..."+lineSep+
    ""+lineSep+
    "General options:"+lineSep+
    "  cxcalc -h, --help                 this help message,"+lineSep+
    "                                    list of available calculations" + lineSep +
    "  cxcalc <plugin> -h, --help        plugin specific help message"+lineSep+
    "  -o, --output <filepath>           output file path (default: standard output)"+lineSep+
    "  -t, --tag <tag name>              name of the SDFile tag to store the"+lineSep+
    "                                    calculation results, tag name prefix" + lineSep +
    "                                    to default tag names in case of multiple" + lineSep +
    "                                    plugins (default: see plugin help)"+lineSep+
    "  -i, --id <tag name|format>        the name of the existing SDFile tag that " +
    lineSep + "                                    stores the molecule ID; or create " +
    lineSep + "                                    molecule ID by converting the input " +
    lineSep + "                                    molecule into the specified format; " +
    lineSep + "                                    (default: molecule index is used as ID)" +
    lineSep + "  -N, --do-not-display <type>       [i|h|ih]" +
    lineSep + "                                    do not display molecule ID and/or" +
    lineSep + "                                    table header (in table output form)" +
    lineSep + "          i                         no molecule ID" +
    lineSep + "          h                         no table header" +
    lineSep + "          ih                        neither molecule ID nor table header" +
    lineSep + "  -S, --sdf-output                  SDF output with results in SDF tags"+lineSep+
    "  -M, --mrv-output                  result molecule output in MRV format" + lineSep +
    "                                    (if neither -S nor -M is specified, then" + lineSep +
    "                                    plugin results are written in table form)" + lineSep +
    "  -g, --ignore-error                continue with next molecule on error"+lineSep+
    "  -v, --verbose                     print calculation warnings to the console" + lineSep +
    "      --log <filepath>              write log messages to file"+lineSep+
    "                                    (default: write log to system error)"+lineSep+
    "      --log-level <level>           [error|warning|off]"+lineSep+
    "                                    set log level (default: error)"+lineSep+
    "          error                     log error level information"+lineSep+
    "          warning                   log warning and error level information"+lineSep+
    "          off                       no log information "+lineSep+
    "      --log-options <options>       list of logger options, separated by ','"+lineSep+
    "          time                      log calculation execution time; calculation" + lineSep +
    "                                    will run on ONE CPU in this case "+lineSep+
    "          timelimit=<time in ms>    only execution times above the specified "+lineSep+
    "                                    limit will be logged "+lineSep+
    "          format=<molecule format>  log file format; default is SDF when "+lineSep+
    "                                    logging to file and SMILES when logging to "+lineSep+"" +
    "                                    system error"+lineSep+
    ""+lineSep;
    /**
     * Command examples appended after the list of available calculations.
     */
    private static final String examplestext =
    lineSep+"Examples:"+lineSep+
    "  cxcalc mols.sdf charge"+lineSep+
    "  cxcalc -i smiles mols.sdf logP pKa"+lineSep+
    "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3"+lineSep+
    "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" + lineSep;
    /**
     * Help text for plugins with no option list; getPluginHelpText also compares against it to
     * decide whether helptext holds option entries.
     */
    private static final String DEFAULT_HELP_TEXT =
    "-h, --help             this help message"+lineSep;

    /**
     * Name of the plugin configuration resource and of the external override file.
     */
    private static final String CONFIG_FILE = "calc.properties";
    /**
     * Key listing further configuration resources, comma-separated; it is removed before parsing
     * so it is not read as a plugin.
     */
    private static final String RCFILES_PROPKEY = "rcfiles";

    /**
     * Plugin records keyed by lower-case plugin name.
     */
    private static Hashtable plugins = null;
    /**
     * Service descriptors keyed by lower-case name and also by lower-case alias.
     */
    private static Hashtable<String, ServiceDescriptor> services = null;
    private static Map<String, Class<CalculatorBuilder<beldetia.calculator.Calculator<?, ?>>>> calculators = null;
    static {
        try {
            plugins = readPluginConfig();
        } catch (PluginException e) {
            System.err.println("Could not plugin configuration for Calculator: "+e);
            plugins = new Hashtable();
        }
        services = readServiceConfig();
        calculators = CalculatorRunner.getAllCommands();
    }

    /**
     * configs and params are parallel arrays in command order, one entry per plugin.
     */
    private PluginConfig[] configs = null;
    private Properties[] params = null;
    /**
     * Parsed arguments per service, parallel to serviceNames.
     */
    private Properties[] serviceParams = null;
    private String[] serviceNames = null;
    /**
     * Parsed arguments per calculator command, parallel to calculatorCommands.
     */
    private Properties[] calculatorParams = null;
    private String[] calculatorCommands = null;
    /**
     * One output per plugin; in the concurrent path a null entry marks a repeatable plugin.
     */
    private CalculatorPluginOutput[] outputs = null;
    /**
     * True when neither -S nor -M is given, which selects table output.
     */
    private boolean onlyPluginOutput = true;
    private boolean sdfOutput = false;
    private boolean mrvOutput = false;
    private boolean displayID = true;
    private boolean displayHeader = true;
    private PrintStream os = null;
    private MolExporter exporter = null;
    /**
     * Molecular output format requested through a plugin's "format" parameter; at most one plugin
     * may set it.
     */
    private String format = null;
    /**
     * Warning lines printed at close when -v is given.
     */
    private StringBuffer errors = new StringBuffer();
    /**
     * The -o parameter; non-null means os writes to that file.
     */
    private CLQ.Parameter pOut = null;
    private boolean ignoreError = false;
    private boolean verbose = false;
    /**
     * SDF tag per command: plugins first, then services, then calculator commands.
     */
    private String[] tags = null;
    /**
     * Column separator: tab in table mode, line separator otherwise.
     */
    private String separator = null;
    /**
     * Value of -i: a property name holding the ID, or a format to export the molecule into.
     */
    private String idTagOrFormat = null;
    private String [] pluginNames = null;
    /**
     * Set by initOutput so format selection and the header row happen once.
     */
    private boolean outputInited = false;

    /**
     * Selects the one-at-a-time path; set by -s, by any service or calculator command, or by time
     * logging.
     */
    private boolean singleTestMode = false;
    /**
     * Shared logger; main replaces it unless setLogger installed one.
     */
    private static CalculatorLogger logger = new CalculatorLogger();
    /**
     * True after setLogger; main then neither creates nor closes the logger.
     */
    private static boolean loggerIsSet = false;

    /**
     * Loads the base resource, then each resource named in rcfiles, then the external plugins
     * file, all into one Properties, so a later source replaces an earlier entry with the same
     * key. A name without a leading slash gets one, making it an absolute resource path.
     */
    private static Hashtable readPluginConfig() throws PluginException {
        Properties props = new Properties();
        readConfig(props, "/xjars/"+CONFIG_FILE);
        String rcfiles = (String) props.remove(RCFILES_PROPKEY);
        if (rcfiles != null) {
            StringTokenizer stc = new StringTokenizer(rcfiles, ",");
            String filename = null;
            while (stc.hasMoreTokens()) {
                filename = stc.nextToken();
                if (!filename.startsWith("/")) {
                    filename = "/"+filename;
                }
                readConfig(props, filename);
            }
        }

        ExternalFileLoader pcpLoader = new ExternalFileLoader("plugins/"+CONFIG_FILE);
        InputStream is = pcpLoader.openFileOutJar();
        if (is != null)
        {
            readConfig(props, is, pcpLoader.getFilename());
        }

        return readPluginConfig(props);
    }

    /**
     * Returns an empty table when no descriptor reader or no configuration stream is found. Each
     * descriptor is stored under its lower-case name and alias; a later key equal to an earlier
     * one replaces it.
     */
    private static Hashtable<String, ServiceDescriptor> readServiceConfig() {
        Hashtable<String, ServiceDescriptor> config = new Hashtable<String, ServiceDescriptor>();
        ServiceDescriptorReader serviceReader = ServiceDescriptorTools.getDefaultServiceDescriptorReader();
        if (serviceReader == null) {
            return config;
        }
        InputStream stream = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream();
        if (stream == null) {
            return config;
        }
        List<ServiceDescriptor> services = serviceReader.readServiceDescriptors(stream);
        for (int i = 0; i < services.size(); i++) {
            ServiceDescriptor descriptor = services.get(i);
            config.put(descriptor.getName().toLowerCase(), descriptor);
            if (descriptor.getAlias() != null) {
                config.put(descriptor.getAlias().toLowerCase(), descriptor);
            }
        }
        return config;
    }

    /**
     * Each value is a record whose first character is its delimiter, with fields class, jar,
     * group, parameters, tag, description, helptext and exampletext. Example with '|':
     * "|a.B|-|Grp|p=prec:2|PT|Desc" gives jar null, helptext the default text and exampletext
     * null. StringTokenizer skips empty fields, so "-" is the placeholder. A missing tag becomes
     * the upper-case name, a missing description "<name> calculation".
     */
    private static Hashtable readPluginConfig(Properties props)
        throws PluginException {
        Hashtable pdtab = new Hashtable();
        Enumeration plugins = props.propertyNames();
        while (plugins.hasMoreElements()) {
            String plugin = (String) plugins.nextElement();
            String prop = props.getProperty(plugin);
            String cl = null;
            String jar = null;
            String group = null;
            String parameters = null;
            String tag = null;
            String description = null;
            String helptext = null;
            String exampletext = null;
            // The delimiter is the value's first character, so a record is expected to be
            // non-empty.
            String delim = String.valueOf(prop.charAt(0));
            StringTokenizer st = new StringTokenizer(prop, delim);
            if (st.hasMoreTokens()) {
                cl = st.nextToken();
                // "-" for class or jar means none; at least one of the two must remain.
                if (cl.equals("-")) {
                    cl = null;
                }
                if (st.hasMoreTokens()) {
                    jar = st.nextToken();
                    if (jar.equals("-")) {
                        jar = null;
                    }
                    if (st.hasMoreTokens()) {
                        group = st.nextToken();
                        if (group.equals("-")) {
                            group = "";
                        }
                    }
                    if (st.hasMoreTokens()) {
                        parameters = st.nextToken();
                        if (parameters.equals("-")) {
                            parameters = "";
                        }
                        if (st.hasMoreTokens()) {
                            tag = st.nextToken();
                            if (st.hasMoreTokens()) {
                                description = st.nextToken();
                                if (st.hasMoreTokens()) {
                                    helptext = st.nextToken();
                                    // A blank or "-" help text falls back to the default one.
                                    if (helptext.trim().length() == 0 || helptext.equals("-")) {
                                        helptext = DEFAULT_HELP_TEXT;
                                    }
                                    if (st.hasMoreTokens()) {
                                        exampletext = st.nextToken();
                                    }
                                } else {
                                    helptext = DEFAULT_HELP_TEXT;
                                }
                            } else {
                                description = plugin+" calculation";
                            }
                        } else {
                            tag = plugin.toUpperCase();
                        }
                    } else {
                        // A record ending after the jar field gets empty parameters; the later
                        // fields stay null.
                        parameters = "";
                    }
                }
            }
            if (cl == null && jar == null) {
                throw new PluginException("No class for plugin: "+plugin);
            }
            PluginConfig pd = new PluginConfig(plugin, cl, jar, group, parameters, tag, description, helptext, exampletext);
            // Lower-case keys match the lower-cased arguments used for lookup.
            pdtab.put(plugin.toLowerCase(), pd);
        }
        return pdtab;
    }

    /**
     * Resolves the name as a resource relative to PluginManager through BasicEnvironment.
     */
    private static void readConfig(Properties props, String filename) throws PluginException {
        InputStream is = BasicEnvironment.getResourceAsStream(PluginManager.class,  filename);
        readConfig(props, is, filename);
    }

    /**
     * A missing stream only prints a notice; a load failure becomes a PluginException, which ends
     * readPluginConfig and leaves the static plugin table empty.
     */
    private static void readConfig(Properties props, InputStream is, String filename) throws PluginException {
        if (is != null) {
            try {
                props.load(new BufferedInputStream(is));
            } catch (IOException e) {
                throw new PluginException("Could not load config file: "+filename);
            }
        } else {
            System.err.println("Config file not found: "+filename);
        }
    }

    /**
     * Builds usage text for a service. Molecule-typed arguments are left out because the input
     * molecule fills them. Other arguments show as "--name/alias <name as Type>", with the default
     * value or chemical terms expression. The type comes from the last dot-separated piece of the
     * class text, e.g. "class java.lang.Double" gives "Double".
     */
    private static String getServiceHelpText(ServiceDescriptor descriptor) {
        String serviceName = mergeNameAndAlias(descriptor.getName(), descriptor.getAlias()).toLowerCase();
        StringBuilder helpText = new StringBuilder("Calculation: " + (serviceName.toLowerCase()) + "\n");
        helpText.append("\n" + removeHTML(descriptor.getDescription()) + "\n");
        helpText.append("\nUsage: \n");
        helpText.append("  cxcalc [general options] [input files/strings] " + serviceName);
        helpText.append("\n[" + serviceName+ " options] [input files/strings]\n");
        List<String> paramlist = new ArrayList<String>();
        for (int i = 0; i < descriptor.getArgumentCount(); i++) {
             ServiceArgument<?> arg = descriptor.getArgument(i);
             if (arg.getType().equals(Molecule.class)) {
                 continue;
             }
             String paramName = mergeNameAndAlias(arg.getName(), arg.getAlias());
             String[] type = ("" + arg.getType()).split("\\.");
             StringBuilder param = new StringBuilder("--" + paramName + " ");
             param.append("\t<" + paramName + " as " + type[type.length - 1] + ">");
             if (arg.getValue() != null) {
                 param.append(" (default value: " + arg.getValue() + ")");
             } else if (arg instanceof AbstractChemicalTermsArgument) {
                 param.append(" (default: " + ((AbstractChemicalTermsArgument)arg).getExpression() + ")");
             }
             paramlist.add(param.toString());
        }
        // The options heading appears only when at least one non-molecule argument exists.
        if (!paramlist.isEmpty()) {
            helpText.append("\n" + serviceName + " options:\n");
        }
        return addParameters(helpText, paramlist).toString();

    }

    /**
     * Appends each entry on its own line with a two-space indent and returns the same builder.
     */
    private static StringBuilder addParameters(StringBuilder helpText, List<String> params) {
        for (int i = 0; i < params.size(); i++) {
            helpText.append("  " + params.get(i) + "\n");
        }
        return helpText;
    }

    /**
     * Example: "logP" with alias "lp" gives "logP/lp"; with a null alias or an alias equal to the
     * name only the name is returned.
     */
    private static String mergeNameAndAlias(String name, String alias) {
        if (alias == null || alias.equals(name)) {
            return name;
        }
        return name + "/" + alias;
    }

    /**
     * A non-default helptext holds "options=description" entries separated by ';'. Descriptions
     * may contain '\n' continuation lines, which are indented to the description column. maxlen is
     * the longest left part plus 2. Example: "-p, --precision=digits" gives k=15 and maxlen 17, so
     * two spaces of padding, and continuation lines start after 19 spaces.
     */
    private static String getPluginHelpText(PluginConfig pd) {
        StringBuffer s = new StringBuffer();
        s.append(lineSep);
        s.append("Calculator plugin: "+pd.name+"."+lineSep+lineSep);
        s.append(pd.description+lineSep+lineSep);
        s.append("Usage:"+lineSep);
        s.append("  cxcalc [general options] [input files/strings] " + pd.name + lineSep +
                 "["+pd.name+" options] [input files/strings]"+lineSep);
        s.append(lineSep);
        s.append(pd.name+" options: "+lineSep);
        if (!pd.helptext.equals(DEFAULT_HELP_TEXT)) {
            StringTokenizer st = new StringTokenizer(pd.helptext, ";");
            // One extra slot for the help entry placed in slot 0.
            int n = st.countTokens() + 1;
            String[] left = new String[n];
            String[] right = new String[n];
            left[0] = "-h, --help";
            right[0] = "this help message";
            int i = 1;
            int maxlen = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int k = token.indexOf('=');
                left[i] = token.substring(0, k);
                right[i] = token.substring(k + 1);
                maxlen = Math.max(k, maxlen);
                i++;
            }
            maxlen += 2;
            StringBuffer spc = new StringBuffer("  ");
            for (int j = 0; j < maxlen; j++) {
                spc.append(' ');
            }
            String leftfill = new String(spc);
            for (i = 0; i < n; i++) {
                s.append("  "+left[i]);
                for (int j = maxlen - left[i].length(); j > 0; j--) {
                    s.append(" ");
                }
                int k = 0;
                StringTokenizer rst = new StringTokenizer(right[i], "\n");
                while (rst.hasMoreTokens()) {
                    if (k++ > 0) {
                        s.append(leftfill);
                    }
                    s.append(rst.nextToken()+lineSep);
                }
            }
            s.append(lineSep+"Multiple values for the same parameter should be"+lineSep+
                    "quoted and separated by commas without space"+lineSep+
                    "(e.g.: -t \"v1,v2,v3\" where v1, v2, v3"+lineSep+
                    "are the specified values of parameter t)."+lineSep);
        } else {
            // The default text is printed as it is, with no column layout.
            s.append("  "+pd.helptext);
        }
        if (pd.exampletext != null) {
            s.append(lineSep+"Example:"+lineSep);
            s.append("  "+pd.exampletext+lineSep);
        }
        return new String(s);
    }

    /**
     * Groups plugin names by their configured group, plugins with an empty group under "", then
     * merges in calculator command groups. Groups are sorted and the one whose name starts with
     * '>' is moved to the end and printed without that mark. Names are comma-separated and wrapped
     * to a new indented line once the running width passes 72.
     */
    private static String getAvailablePluginsHelpText(Hashtable plugins) throws PluginException {
        StringBuffer s = new StringBuffer();
        s.append(lineSep+"Available calculations:");
        int size = plugins.size();
        ArrayList names = new ArrayList(size);
        names.addAll(plugins.keySet());
        Collections.sort(names);
        ArrayList groupList = new ArrayList();
        HashMap<String, List<String>> groupMap = new HashMap<String, List<String>>();
        groupList.add("");
        groupMap.put("", new ArrayList<String>());
        for (int i = 0; i < size; i++) {
            String name = (String)names.get(i);
            name = name.toLowerCase();
            PluginConfig pd = (PluginConfig)plugins.get(name);
            String group = pd.group;
            if (group.equals("")) {
                groupMap.get("").add(name);
            } else if (groupMap.containsKey(group)) {
                groupMap.get(group).add(name);
            } else {
                groupList.add(group);
                groupMap.put(group, new ArrayList<String>());
                groupMap.get(group).add(name);
            }
        }

        Map<String, List<String>> calcCommands = CalculatorRunner.getCommandGroups();
        for (String cmd : calcCommands.keySet()) {
            if (groupMap.containsKey(cmd)) {
                groupMap.get(cmd).addAll(calcCommands.get(cmd));
            } else {
                groupList.add(cmd);
                groupMap.put(cmd, calcCommands.get(cmd));
            }
        }

        Collections.sort(groupList);
        String lastGroup = null;
        ListIterator it = groupList.listIterator();
        // Assumes at least one group name starts with '>'.
        while (lastGroup == null || !lastGroup.startsWith(">")) {
            lastGroup = (String) it.next();
        }
        // Removing that group and appending it again puts it last in the printed list.
        it.remove();
        groupList.add(lastGroup);
        it = groupList.listIterator();
        while (it.hasNext()) {
            String group = (String) it.next();
            if (group.startsWith(">")) {
                s.append(lineSep+group.substring(1)+lineSep+"  ");
            } else {
                s.append(lineSep+group+lineSep+"  ");
            }
            boolean first = true;
            int len = 0;
            ArrayList groupedNames = (ArrayList)groupMap.get(group);
            for (int i = 0; i < groupedNames.size(); i++) {
                String name = (String)groupedNames.get(i);
                if (first) {
                    first = false;
                } else {
                    len += 2;
                    s.append(", ");
                }
                len += name.length();
                // The ", " is already appended, so the break comes after the comma; the width
                // restarts at the two-space indent plus the name. Example: at width 70, ", " and a
                // 5-letter name reach 77 and start a new line with width 7.
                if (len > 72) {
                    s.append(lineSep+"  ");
                    len = 2+name.length();
                }
                s.append(name);
            }
            s.append(lineSep);
        }
        return new String(s);
    }

    /**
     * Returns the positions of arguments that name a plugin. The first match counts unless the
     * token before it is a general option that takes a value; later matches count unless the token
     * before starts with "-".
     */
    private static int[] getPluginNameIndices(String[] args, Hashtable plugins) {
        int[] indices = new int[args.length];
        int k = 0;
        String prevarg = "";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            if (plugins.containsKey(arg)) {
                if ((k == 0 && !isCxcalcParamWithArg(prevarg)) || (k > 0 && !prevarg.startsWith("-"))) {
                    indices[k++] = i;
                }
            }
            prevarg = arg;
        }
        int[] res = new int[k];
        System.arraycopy(indices, 0, res, 0, k);
        return res;
    }

    /**
     * Same scan as getPluginNameIndices over plugins, services and calculators together; only key
     * membership matters, so overlapping keys are harmless. Example: "-t logp logp mols.sdf" gives
     * [2], since the first "logp" is the value of -t.
     */
    private static int[] getPluginAndServiceNameIndices(String[] args, Hashtable plugins, Hashtable services, Map calculators) {
        int[] indices = new int[args.length];
        Hashtable<String, Object> pool = new Hashtable<String, Object>();
        pool.putAll(plugins);
        pool.putAll(services);
        pool.putAll(calculators);
        int k = 0;
        String prevarg = "";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            if (isCommand(pool, arg, k == 0, prevarg)) {
                indices[k++] = i;
            }
            prevarg = arg;
        }
        int[] res = new int[k];
        System.arraycopy(indices, 0, res, 0, k);
        return res;
    }

    /**
     * After the first command, a token following anything that starts with "-" is taken as that
     * option's value, because command options may take values.
     */
    private static boolean isCommand(Hashtable commands, String parameter,
            boolean first, String prev) {
        if (!commands.containsKey(parameter)) {
            return false;
        }
        if (first) {
            return !isCxcalcParamWithArg(prev);
        } else {
            return !prev.startsWith("-");
        }
    }

    /**
     * General options whose next token is their value and therefore not a command name.
     */
    private static boolean isCxcalcParamWithArg(String p) {
        return p.equals("-o") || p.equals("--output")||
            p.equals("-t") || p.equals("--tag")||
            p.equals("-i") || p.equals("--id")||
            p.equals("-N") || p.equals("--do-not-display") ||
            p.equals("-T") || p.equals("--generate-training-data");
    }

    /**
     * Each row maps "-short"/"--long" to the long name. An option given without a value gives
     * "true", an absent one gives the configured default, and a null default is left out. A
     * boolean default limits values to "true|false". Example: row {"p","precision","2"} with no -p
     * gives precision=2. Argument errors become PluginException.
     */
    private static Properties getPluginParams(String[][] pdata, CLQ clq) throws PluginException {
        Properties params = new Properties();
        if (pdata != null) {
            String name1, name2, val, defval, range;
            CLQ.Parameter pParam;
            for (int j = 0; j < pdata.length; j++) {
                name1 = pdata[j][0];
                name2 = pdata[j][1];
                defval = pdata[j][2];
                range = ("false".equalsIgnoreCase(defval) || "true".equalsIgnoreCase(defval)) ?
                          "true|false" : null;
                try {
                    pParam = clq.lookup("-"+name1, "--"+name2, "", 2, false, false, range);
                    val = (pParam != null) ? ((pParam.size() > 0) ? pParam.getString() : "true") : defval;
                    if (val != null) {
                        params.put(name2, val);
                    }
                } catch (ArgumentException e) {
                    throw new PluginException(e);
                }
            }
        }
        return params;
    }

    private static CalculatorPlugin getPlugin(String cl, String jar) throws PluginException {
        CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
        return plugin;
    }

    /**
     * Builds a ready output for a plugin from an option string split on whitespace and parsed like
     * a command line; a null string is treated as empty, so defaults apply. An unknown name gives
     * PluginException. The plugin is attached and the separator is a tab.
     */
    public static CalculatorPluginOutput getPluginOutput(String name, String arg, boolean spec) throws PluginException {
        name = name.toLowerCase();
        PluginConfig pd = (PluginConfig)plugins.get(name);
        if (pd == null) {
            throw new PluginException("No plugin found with name: "+name);
        }
        if (arg == null) {
            arg = "";
        }
        StringTokenizer st = new StringTokenizer(arg, " \t\r\n");
        String[] args = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            args[i++] = st.nextToken();
        }
        CLQ clq = new CLQ(args, null);
        Properties params = getPluginParams(pd.getParameterData(), clq);
        CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
        CalculatorPluginOutput output = getPluginOutput(plugin, spec);
        output.setPlugin(plugin);
        output.setSeparator("\t");
        output.setParameters(params);
        return output;
    }

    /**
     * With spec true it asks the plugin to load a class named after the plugin class plus
     * "Output", e.g. a.b.LogPPlugin gives a.b.LogPPluginOutput. If that yields null,
     * CalculatorPluginOutput is used. Reflection failures and a class of the wrong type become
     * PluginException.
     */
    private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin plugin, boolean spec) throws PluginException {
        Class outputClass = null;
        if (spec) {
            outputClass = plugin.loadClass(plugin.getClass().getName()+"Output");
        }
        if (outputClass == null) {
            outputClass = CalculatorPluginOutput.class;
        }
        try {
            return (CalculatorPluginOutput)outputClass.newInstance();
        } catch (InstantiationException e) {
            throw new PluginException(e);
        } catch (IllegalAccessException e) {
            throw new PluginException(e);
        } catch (SecurityException e) {
            throw new PluginException(e);
        } catch (ClassCastException e) {
            throw new PluginException(e);
        }
    }

    /**
     * Uses the plugin-specific output without setting any parameters and returns its spec result
     * for the molecule and argument.
     */
    public static double getPluginSpecResult(String name, Molecule mol, String arg)
        throws PluginException {
        name = name.toLowerCase();
        PluginConfig pd = (PluginConfig)plugins.get(name);
        if (pd == null) {
            throw new PluginException("No plugin found with name: "+name);
        }
        CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
        CalculatorPluginOutput output = getPluginOutput(plugin, true);
        output.setPlugin(plugin);
        return output.getSpecResult(mol, arg);
    }

    /**
     * Writes the Molecule to the output. Exceptions are not propagated if
     * ignoreError option is set to true.
     * @param mol the molecule to write
     * @param molCountString the _MOLCOUNT property of the molecule
     * @throws MolExportException
     * @throws IOException
     */
    private void write(Molecule mol, String molCountString) throws MolExportException, IOException {
        // With ignoreError an export failure is reported and the molecule is skipped; an
        // IOException always propagates.
        try {
            exporter.write(mol);
        } catch (MolExportException e) {
            if (ignoreError) {
                System.err.println("Error writing molecule: "+molCountString);
                System.err.println(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * A run returning false is turned into a PluginException carrying the plugin's result message.
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule target) throws PluginException {
        plugin.checkMolecule(target);
        plugin.setMolecule(target);
        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
    }

    /**
     * Reads the general options, builds tags, opens the output and parses every command's
     * parameters. Then whatever each CLQ's notUsed still returns is taken as input structures, so
     * that step must follow the option lookups. With no structures it reads standard input. Fills
     * the instance fields that consume and the output methods use.
     */
    private void run(CLQ calcClq, CLQ[] pluginClqs, String[] pluginNames, CLQ[] serviceClqs, String[] serviceNames,
            CLQ[] calculatorCLqs, String[] calculatorNames)
        throws Exception {
        this.pluginNames = pluginNames;
        int n = pluginClqs.length;

        os = null;

        // The value is matched by letters: "i" clears the ID column, "h" the header row, "ih"
        // both.
        CLQ.Parameter pNo = calcClq.lookup("-N", "--do-not-display", "", 2, false, false);
        displayID = true;
        displayHeader = true;
        if (pNo != null) {
            String str = pNo.getString().toLowerCase();
            if (str.indexOf("i") != -1) {
                displayID = false;
            }
            if (str.indexOf("h") != -1) {
                displayHeader = false;
            }
        }

        // ORed so a value already set by createLogger for time logging is kept.
        singleTestMode |= calcClq.lookup("-s", "--single-test-mode", "", 1, false, false) != null;
        singleTestMode |= serviceNames.length > 0 || calculatorNames.length > 0;
        singleTestMode |= logger.isTimeLoggingOn();

        sdfOutput = calcClq.lookup("-S", "--sdf-output", "", 1, false, false) != null;
        mrvOutput = calcClq.lookup("-M", "--mrv-output", "", 1, false, false) != null;

        // Returns before any output stream is opened.
        if (sdfOutput && mrvOutput) {
            System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
            return;
        }

        onlyPluginOutput = (!sdfOutput && !mrvOutput);
        verbose = calcClq.lookup("-v", "--verbose", "", 1, false, false) != null;
        ignoreError = calcClq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        CLQ.Parameter pTag = calcClq.lookup("-t", "--tag", "", 2, false, false);
        // With -t and one plugin the tag is used as given; with several plugins it prefixes each
        // default tag, e.g. "-t my" with tag LOGP gives "myLOGP". Services and calculators are
        // tagged by command name.
        tags = new String[n + serviceNames.length + calculatorNames.length];
        if (pTag != null) {
            String tag = pTag.getString();
            if (n == 1) {
                tags[0] = tag;
            } else {
                for (int i = 0; i < n; i++) {
                    PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                    tags[i] = tag+pd.tag;
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                tags[i] = pd.tag;
            }
        }
        for (int i = 0; i < serviceNames.length; i++) {
            tags[i + n] = serviceNames[i];
        }
        for (int i = 0; i < calculatorNames.length; i++) {
            tags[i + n + serviceNames.length] = calculatorNames[i];
        }
        CLQ.Parameter pIdTag = calcClq.lookup("-i", "--id", "", 2, false, false);
        if (pIdTag != null) {
            idTagOrFormat = pIdTag.getString();
        }
        separator = (onlyPluginOutput) ? "\t" : lineSep;
        pOut = calcClq.lookup("-o", "--output", "", 2, false, false);
        if (pOut != null) {
            // The file is created here, before any molecule is read.
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
        } else {
            os = new PrintStream(new BufferedOutputStream(System.out));
        }
        configs = new PluginConfig[n];
        params = new Properties[n];
        // Only one plugin may carry a "format" parameter; its value becomes the molecule format in
        // table mode.
        for (int i = 0; i < n; i++) {
            configs[i] = (PluginConfig)plugins.get(pluginNames[i]);
            params[i] = getPluginParams(configs[i].getParameterData(), pluginClqs[i]);
            String fmt = params[i].getProperty("format");
            if (fmt != null) {
                if (format != null) {
                    throw new PluginException("More than one calculations with molecular"+
                        " output is not allowed.");
                }
                format = fmt;
            }
        }

        Vector v = new Vector();
        int k = 0;
        // Visits calcClq first and then each plugin CLQ in order, so structures given before the
        // first command are read first.
        for (CLQ clq = calcClq; clq != null; clq = (k < pluginClqs.length) ? pluginClqs[k++] : null)
        {
            String structure = null;
            while ((structure = clq.notUsed()) != null) {
                // A file name or URL is opened by name; any other token is parsed as molecule text
                // from its bytes, e.g. a SMILES string.
                MolImporter importer = MFileFormatUtil.isURLOrFileName(structure) ?
                    new MolImporter(structure) : new MolImporter(new ByteArrayInputStream(structure.getBytes()));
                v.addElement(importer);
            }
        }

        serviceParams = new Properties[serviceNames.length];
        this.serviceNames = serviceNames;
        for (int i = 0; i < serviceParams.length; i++) {
            serviceParams[i] = getServiceParams(serviceNames[i], serviceClqs[i]);
        }
        for (int i = 0; i < serviceNames.length; i++) {
            String structure = null;
            CLQ clq = serviceClqs[i];
            while ((structure = clq.notUsed()) != null) {
                MolImporter importer = MFileFormatUtil.isURLOrFileName(structure) ?
                    new MolImporter(structure) : new MolImporter(new ByteArrayInputStream(structure.getBytes()));
                v.addElement(importer);
            }
        }

        calculatorParams = new Properties[calculatorNames.length];
        this.calculatorCommands = calculatorNames;
        for (int i = 0; i < calculatorParams.length; i++) {
            calculatorParams[i] = getCalculatorParams(calculatorNames[i], calculatorCLqs[i]);
        }
        for (int i = 0; i < calculatorNames.length; i++) {
            String structure = null;
            CLQ clq = calculatorCLqs[i];
            while ((structure = clq.notUsed()) != null) {
                MolImporter importer = MFileFormatUtil.isURLOrFileName(structure) ?
                        new MolImporter(structure) : new MolImporter(new ByteArrayInputStream(structure.getBytes()));
                v.addElement(importer);
            }
        }

        MolImporter[] importers = null;
        // No structures given, so molecules come from standard input.
        if (v.isEmpty()) {
            importers = new MolImporter[]{new MolImporter(System.in)};
        } else {
            int size = v.size();
            importers = new MolImporter[size];
            for (int i = 0; i < size; i++) {
                importers[i] = (MolImporter)v.elementAt(i);
            }
        }
        run(importers);
    }

    /**
     * Checks each argument first by alias, then by name, and stores both under "--" plus the name,
     * so when both are given the name's value wins. Values are converted to the argument's type by
     * createConstantFromString. serviceName must be a key of services.
     */
    private Properties getServiceParams(String serviceName, CLQ parameters)
        throws ArgumentException {
        Properties params = new Properties();
        ServiceDescriptor descriptor = services.get(serviceName);
        for (int i = 0; i < descriptor.getArgumentCount(); i++) {
            ServiceArgument<?> arg = descriptor.getArgument(i);
            String param = arg.getAlias();
            CLQ.Parameter pParam = parameters.lookup("-" + param, "--" + param, "", 2, false, false);
            if (pParam != null) {
                ServiceArgument<?> val = ServiceArgument.createConstantFromString(pParam.getString(), arg.getType());
                val.setName(param);
                params.put("--" + arg.getName(), val);
            }
        }
        for (int i = 0; i < descriptor.getArgumentCount(); i++) {
            ServiceArgument<?> arg = descriptor.getArgument(i);
            String param = arg.getName();
            CLQ.Parameter pParam = parameters.lookup("-" + param, "--" + param, "", 2, false, false);
            if (pParam != null) {
                ServiceArgument<?> val = ServiceArgument.createConstantFromString(pParam.getString(), arg.getType());
                val.setName(param);
                params.put("--" + param, val);
            }
        }
        return params;
    }

    /**
     * Each parameter is first looked up as taking a value. If absent and the parameter declares
     * fewer than two values, it is looked up as a flag and recorded as "true". Entries are stored
     * under "--" plus the parameter name.
     */
    private Properties getCalculatorParams(String calculatorName, CLQ paramaters) throws ArgumentException {
        Properties params = new Properties();
        CalculatorRunner.CalculatorParameter[] paramList = CalculatorRunner.getAllParameter(calculators.get(calculatorName), calculatorName);
        for(int i=0;i<paramList.length;i++){
            CLQ.Parameter pParam = null;
            String value = null;
            int paramCount=paramList[i].getParameterCount();
            pParam = lookup(paramaters, paramList[i], 2);
            if (pParam != null) {
                value = pParam.getString();
            } else {
                if (paramCount < 2) {
                    pParam = lookup(paramaters, paramList[i], paramCount);
                    if (pParam != null) {
                        value = Boolean.TRUE.toString();
                    }
                }
            }
            if (pParam != null) {
                params.put(DASH + paramList[i].getName(), value);
            }
        }
        return params;
    }

    /**
     * Tries the long form "--name" first, then "-shortname".
     */
    private CLQ.Parameter lookup(CLQ parameters,
            CalculatorRunner.CalculatorParameter toLookup, int paramCount) throws ArgumentException {
        CLQ.Parameter pParam = parameters.lookup(DASH +toLookup.getName(), DASH+toLookup.getName(), paramCount, false, false);
        if (pParam == null) {
            pParam = parameters.lookup("-" + toLookup.getShortname(), "-" + toLookup.getShortname(), paramCount, false, false);
        }
        return pParam;
    }

    /**
     * Concurrent path, reached only with plugins alone since services and calculators force
     * singleTestMode. The input producer must be built before the factory because it fills
     * outputs. Processor type 2 is used on one CPU or when any plugin disallows multi-threading,
     * type 1 otherwise. After each result is consumed, its plugins return to their pools.
     */
    private void run(MolImporter[] importers) throws Exception {
        if (singleTestMode) {
            runSingle(importers);
            return;
        }

        CalculatorInputProducer inputProducer = new CalculatorInputProducer(3*CPU_COUNT, importers);
        CalculatorWorkUnitFactory workUnitFactory = new CalculatorWorkUnitFactory(configs.length);
        int processorType = (CPU_COUNT == 1 || !inputProducer.isMultiThreadedRunEnabled()) ?
            2 : 1;
        ConcurrentProcessor processor = ConcurrentProcessors.create(processorType, inputProducer, workUnitFactory);
        processor.start();
        try {
            while (processor.hasNext()) {
                CalculatorPlugin[] plugins = consume(processor.getNext());
                inputProducer.reuse(plugins);
            }
        } finally {
            // Cleanup, importer closing and output closing run even when a result fails.
            processor.cleanup();
            for (int i = 0; i < importers.length; i++) {
                importers[i].close();
            }
            closeOutput((DIRECT_RUN) ? 1 : 2);
        }
    }

    /**
     * Builds one output and plugin per config and reuses them for every molecule. The results
     * array is laid out as plugins, services, calculators, then the molecule, and is overwritten
     * for each molecule. A failure is stored as CalculatorPluginCachedResults, so consume and
     * checkResult handle it like a concurrent result. Time is logged only on success.
     */
    private void runSingle(MolImporter[] importers) throws Exception {
        CalculatorPlugin[] plugins = new CalculatorPlugin[configs.length];
        outputs = new CalculatorPluginOutput[configs.length];
        for (int i = 0; i < configs.length; i++) {
            outputs[i] = getPluginOutput(i);
            plugins[i] = outputs[i].getPlugin();
        }
        // The last slot holds the molecule, as consume expects.
        Object[] results = new Object[plugins.length + 1 + serviceNames.length + calculatorCommands.length];
        CalculatorMolInputProducer molProducer = new CalculatorMolInputProducer(importers);
        try {
            while (molProducer.hasNext()) {
                Molecule target = (Molecule)molProducer.getNext();
                for (int pi = 0; pi < plugins.length; pi++) {
                    try {
                        long start = System.currentTimeMillis();
                        runPlugin(plugins[pi], target);
                        // outputs[pi] and plugins[pi] are at the same place in results[] array
                        results[pi] = plugins[pi];
                        long finish = System.currentTimeMillis();
                        logger.log(target, configs[pi].name, finish - start);
                    } catch (Exception e) {
                        // Wrapping in PluginExecutionException lets consume recover the plugin and
                        // checkResult rethrow the original cause.
                        results[pi] = new CalculatorPluginCachedResults(
                                outputs[pi].getHeader(),
                                null,
                                null,
                                null,
                                plugins[pi].getResultMessage(),
                                plugins[pi].getRemark(),
                                new PluginExecutionException(plugins[pi], e), false);
                    }
                }
                for(int si = 0; si < serviceNames.length; si++) {
                    try {
                        long start = System.currentTimeMillis();
                        ServiceDescriptor descriptor = services.get(serviceNames[si]);
                        if(!descriptor.isAvailable()) {
                            String errorMsg = "Unsupported service:\n" + removeHTML(descriptor.getDescription());
                            logger.log(target, serviceNames[si], new String[]{errorMsg});
                            return;
                        }
                        List<ServiceArgument<?>> args = descriptor.getArguments();
                        List<Object> parameters = new ArrayList<Object>();
                        // Molecule arguments get the target, or a chemical terms value computed
                        // from it. Other arguments take the command-line value, then a chemical
                        // terms value, then the default; with none a ServiceException shows the
                        // service help.
                        for (ServiceArgument<?> arg : args) {
                            if (arg.getType().equals(Molecule.class)) {
                                if (arg instanceof AbstractChemicalTermsArgument) {
                                    parameters.add(((AbstractChemicalTermsArgument) arg).evaluate(target));
                                } else {
                                    parameters.add(target);
                                }
                                continue;
                            }
                            String name = DASH + arg.getName();
                            ServiceArgument<?> sArg = (ServiceArgument<?>)serviceParams[si].get(name);
                            if (sArg != null) {
                                Object val = sArg.getValue();
                                parameters.add(val);
                                continue;
                            }
                            if (arg instanceof AbstractChemicalTermsArgument) {
                                parameters.add(((AbstractChemicalTermsArgument) arg).evaluate(target));
                                continue;
                            }
                            if (arg.getValue() == null) {
                                throw new ServiceException("Invalid method call." + "\n" + getServiceHelpText(descriptor));
                            }
                            parameters.add(arg.getValue());
                        }
                        ServiceHandler<ServiceDescriptor> serviceHandler = (ServiceHandler<ServiceDescriptor>) descriptor.getServiceHandler();
                        Object result = serviceHandler.callService(descriptor, parameters.toArray());
                        // The list is reused as a [service name, result] pair, the List form
                        // consume turns into a ServiceOutput.
                        parameters.clear();
                        parameters.add(serviceNames[si]);
                        parameters.add(result);
                        results[plugins.length + si] = parameters;
                        long finish = System.currentTimeMillis();
                        logger.log(target, serviceNames[si], finish - start);
                    } catch (Exception e) {
                        results[plugins.length + si] = new CalculatorPluginCachedResults(
                                serviceNames[si], null, null, null, e.getMessage(), null, e, false);
                    }
                }
                for (int ci = 0; ci < calculatorCommands.length; ci++) {
                    try {
                        long start = System.currentTimeMillis();
                        // A new runner per molecule gets the parsed parameters; its header and
                        // result form the pair stored as a List for consume.
                        CalculatorRunner runner = new CalculatorRunner();
                        Properties p = calculatorParams[ci];
                        for (Object name : p.keySet()) {
                            runner.setParameter((String) name,(String)p.get(name));
                        }
                        List<Object> result = new ArrayList<Object>();
                        result.add(runner.getHeader(calculatorCommands[ci], calculators.get(calculatorCommands[ci])));
                        result.add(runner.runCommand(calculatorCommands[ci], calculators.get(calculatorCommands[ci]), logger, new Molecule[]{target}));
                        results[plugins.length + serviceNames.length + ci] = result;
                        // Output that needs no header also drops the ID column.
                        if(!runner.needHeader()) {
                            displayHeader = false;
                            displayID = false;
                        }
                        long finish = System.currentTimeMillis();
                        logger.log(target, calculatorCommands[ci], finish - start);
                    } catch (Exception e) {
                        results[plugins.length + serviceNames.length + ci] = new CalculatorPluginCachedResults(
                                calculatorCommands[ci], null, null, null, e.getMessage(), null, e, false);
                    }
                }
                results[results.length - 1] = target;
                consume(results);
            }
        } finally {
            for (int i = 0; i < importers.length; i++) {
                importers[i].close();
            }
            closeOutput((DIRECT_RUN) ? 1 : 2);
        }
    }

    /**
     * Turns <br> tags, including forms with backslashes after "<", into newlines and removes every
     * other tag. Example: "A<br>B <b>C</b>" gives "A\nB C".
     */
    private static String removeHTML(String text) {
        return text.replaceAll("\\<\\\\*[bB][rR]>","\n").replaceAll("<[^<]*>", "");
    }

    /**
     * Creates a new PluginOutput instance for a given plugin.
     * @param i Index of the plugin.
     * @return A new PluginOutput instance for the given plugin.
     * @throws PluginException
     * @throws IOException
     */
    private CalculatorPluginOutput getPluginOutput(int i) throws PluginException, IOException {
        CalculatorPlugin plugin = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
        CalculatorPluginOutput output = getPluginOutput(plugin, !sdfOutput);
        output.setPlugin(plugin);
        output.setParameters(params[i]);
        output.setSeparator(separator);
        output.setOutputStream(os);
        plugin.setParameters(output.getPluginParameters());
        output.setOutputParameters(plugin.getResultTypes());
        if (output.isMolecular() || output.isStreamOutput()) {
            displayID = false;
            displayHeader = false;
        }
        return output;
    }

    /**
     * The format is the first ServiceOutput's result format in table mode; otherwise table mode
     * uses the plugin format (null means no exporter), SDF mode "sdf" and MRV mode "mrv". In table
     * mode with a header, the row is the ID column title ("id" or the -i value) followed by each
     * result header. It runs on the first consume because the headers come from result objects.
     */
    private void initOutput(CalculatorResultAccess[] cra) throws Exception {
        String fmt = null;
        for (int i = 0; i < cra.length && fmt == null; i++) {
            if (cra[i] instanceof ServiceOutput && onlyPluginOutput) {
                fmt = ((ServiceOutput) cra[i]).getResultFormat();
            }
        }
        if (fmt == null) {
            fmt = (onlyPluginOutput) ? format : ((sdfOutput) ? "sdf" : "mrv");
        }
        exporter = (fmt != null) ? new MolExporter(os, fmt) : null;
        if (onlyPluginOutput && displayHeader) {
            StringBuffer s = new StringBuffer();
            if (displayID) {
                s.append((idTagOrFormat != null) ? idTagOrFormat : "id");
                s.append(separator);
            }
            for (int i = 0; i < cra.length; i++) {
                if (i > 0) {
                    s.append(separator);
                }
                String header = cra[i].getHeader();
                s.append(header);
            }
            os.println(new String(s));
        }
        outputInited = true;
    }

    /**
     * Outputs of repeatable plugins may be null in the concurrent path and are skipped. When an
     * exporter exists it closes the stream; otherwise table output is flushed and closed only for
     * an -o file with option 1.
     */
    private void closeOutput(int opts) throws Exception {
        if (verbose && errors.length() > 0) {
            System.err.println();
            System.err.println("Calculation warnings:");
            System.err.println(new String(errors));
        }
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != null) {
                outputs[i].close(opts);
            }
        }
        if (exporter != null) {
            exporter.close(opts);
        } else if (onlyPluginOutput) {
            os.flush();
            if (pOut != null && opts == 1) {
                os.close();
            }
        }
    }

    /**
     * Without -i the ID is the input position. With -i the named property is used if present;
     * otherwise the value is treated as a format and the molecule is exported into it, after
     * removing the position property so it is not part of the export. On failure with ignoreError
     * molecule 5 gets "idError[5]" and a warning; otherwise an IllegalArgumentException is thrown.
     */
    private String getMolID(Molecule target) {
        String molCountProp = MPropHandler.convertToString(target.properties(), MOLCOUNT_PROP);
        if (idTagOrFormat == null) {
            return MPropHandler.convertToString(target.properties(), MOLCOUNT_PROP);
        }
        String propertyValue = MPropHandler.convertToString(target.properties(),idTagOrFormat);
        if (propertyValue != null) {
            return propertyValue;
        } else {
            try {
                target.setProperty(MOLCOUNT_PROP, null);
                return MolExporter.exportToFormat(target, idTagOrFormat);
            } catch (Exception e) {
                if (ignoreError) {
                    errors.append(lineSep+molCountProp+":\tCould not determine molecule ID - "+e);
                    logger.log(target, null, new String[]{"Could not determine molecule ID. Molecule index: " + molCountProp});
                    return "idError["+molCountProp+"]";
                } else {
                    throw new IllegalArgumentException("Could not determine molecule ID", e);
                }
            }
        }
    }

    /**
     * A CalculatorPlugin slot is attached to its output. A List slot holds a [name or header,
     * result] pair and becomes a ServiceOutput, both entries being removed. Any other slot is a
     * stored failure, whose plugin is recovered from a PluginExecutionException so it can return
     * to its pool. Returns the plugins by slot, null where none, for reuse by run.
     */
    private CalculatorPlugin[] consume(Object obj) throws Exception {
        Object[] results = (Object[])obj;
        int n = results.length - 1;
        Molecule target = (Molecule)results[n];
        CalculatorPlugin[] plugins = new CalculatorPlugin[n];
        CalculatorResultAccess[] cra = new CalculatorResultAccess[n];
        for (int i = 0; i < n; i++) {
            if (results[i] instanceof CalculatorPlugin) {
                plugins[i] = (CalculatorPlugin)results[i];
                outputs[i].setPlugin(plugins[i]);
                cra[i] = outputs[i];
            } else if (results[i] instanceof List) {
                String serviceName = (String)((List)results[i]).remove(0);
                Object result = ((List)results[i]).remove(0);
                cra[i] = (CalculatorResultAccess)new ServiceOutput(serviceName, result);
            } else {
                cra[i] = (CalculatorResultAccess)results[i];
                if (cra[i].getThrowable() instanceof PluginExecutionException) {
                    PluginExecutionException e = (PluginExecutionException)cra[i].getThrowable();
                    plugins[i] = e.getPlugin();
                }
            }
        }
        try {
            // The first molecule decides the output format and header row.
            if (!outputInited) {
                initOutput(cra);
            }
            if (onlyPluginOutput) {
                outputOnlyPlugin(cra, target);
            } else if (sdfOutput) {
                outputSDF(cra, target);
            } else {
                outputMRV(cra, target);
            }
        } finally {
            // The index check leaves out service and calculator slots, which have no output. In
            // the concurrent path pooled plugins are detached from the shared outputs; in single
            // mode they stay attached because runSingle reuses them. Stored throwables are cleared
            // for the next molecule.
            for (int i = 0; i < n; i++) {
                if (i < outputs.length && outputs[i] != null) {
                    if (!singleTestMode) {
                        outputs[i].setPlugin(null);
                    }
                    outputs[i].setThrowable(null);
                }
            }
        }
        return plugins;
    }

    /**
     * Builds one table row: the ID if shown, then one cell per command in plugin, service,
     * calculator order. Molecular results are exported, with 0D molecules cleaned to 2D when the
     * exporter allows it. A PluginException leaves its cell empty because the separator is already
     * written, e.g. "1\t\t2.31". Other errors give "logp:FAILED" with ignoreError and
     * ExecutionException otherwise.
     */
    private void outputOnlyPlugin(CalculatorResultAccess[] cra, Molecule target) throws Exception {
        String result = null;
        StringBuffer s = new StringBuffer();
        String id = getMolID(target);
        if (displayID) {
            s.append(id);
            s.append(separator);
        }
        try {
            for (int i = 0; i < cra.length; i++) {
                if (i > 0) {
                    s.append(separator);
                }

                // Slot index to command name: plugin slots first, then services, then calculator
                // commands.
                String name = null;
                if (i < pluginNames.length) {
                    name = pluginNames[i];
                } else if (i < pluginNames.length + serviceNames.length) {
                    name = serviceNames[i - pluginNames.length];
                } else {//calculatorCommands
                    name = calculatorCommands[i - (serviceNames.length + pluginNames.length)];
                }

                try {
                    checkResult(cra[i]);
                    if (exporter != null) {
                        boolean cleanable = exporter.isCleanable();
                        Molecule[] mols = cra[i].getResultMolecules(target);
                        if (mols != null) {
                            for (Molecule mol : mols) {
                                if (cleanable && mol.getDim() == 0) {
                                    mol.clean(2, null);
                                }
                                mol.setProperty(MOLCOUNT_PROP, null);
                                try {
                                    exporter.write(mol);
                                } catch (IOException e) {
                                    throw new PluginException(e);
                                }
                            }
                        }
                    }
                    result = cra[i].getResult(target);
                    outputRemarks(id, target, name, cra[i]);
                } catch (PluginException e) {
                    outputPluginError(target, name, e);
                    continue;
                } catch (Throwable e) {
                    outputError(target, name, e);
                    if (ignoreError) {
                        result = name+":FAILED";
                    } else {
                        throw new ExecutionException(e);
                    }
                }
                s.append(result);
            }
        } finally {
            // The finally prints whatever part of the row was built, even when an error ends the
            // loop.
            if (s.length() > 0) {
                os.println(new String(s));
            }
            // Standard output is flushed per row so results appear as they are made; file output
            // is flushed at close.
            if (pOut == null) {
                os.flush();
            }
        }
    }

    /**
     * Stores each result in its tag property; an existing value keeps its text and gets the new
     * result on a new line. A PluginException leaves the tag unchanged; other errors write
     * "FAILED" with ignoreError or throw. The molecule is cleaned to 2D if 0D, and its position is
     * removed and passed to write for the error message.
     */
    private void outputSDF(CalculatorResultAccess[] cra, Molecule target) throws Exception {
        String result = null;
        for (int i = 0; i < cra.length; i++) {
            String name = null;
            if (i < pluginNames.length) {
                name = pluginNames[i];
            } else if (i < serviceNames.length + pluginNames.length) {
                name = serviceNames[i - pluginNames.length];
            } else {//calculatorCommands
                name = calculatorCommands[i - pluginNames.length - serviceNames.length];
            }
            try {
                checkResult(cra[i]);
                result = cra[i].getResult(target);
                outputRemarks(target, name, cra[i]);
            } catch (PluginException e) {
                outputPluginError(target, name, e);
                continue;
            } catch (Throwable e) {
                outputError(target, name, e);
                if (ignoreError) {
                    result = "FAILED";
                } else {
                    throw new ExecutionException(e);
                }
            }
            String value = target.getProperty(tags[i]);
            if (value == null) {
                value = result;
            } else {
                value = value+"\n"+result;
            }
            target.setProperty(tags[i], value);
        }
        if (target.getDim() == 0) {
            target.clean(2, null);
        }
        String molCountString = target.getProperty(MOLCOUNT_PROP);
        target.setProperty(MOLCOUNT_PROP, null);
        write(target, molCountString);
    }

    /**
     * Writes each command's result molecule, cleaned to 2D if 0D; a missing result molecule is
     * recorded as a warning. Other errors are rethrown unless ignoreError is set.
     */
    private void outputMRV(CalculatorResultAccess[] cra, Molecule target) throws Exception {
        for (int i = 0; i < cra.length; i++) {
            String name = null;
            if (i < pluginNames.length) {
                name = pluginNames[i];
            } else if (i < serviceNames.length + pluginNames.length) {
                name = serviceNames[i - pluginNames.length];
            } else { //calculatorCommands
                name = calculatorCommands[i - pluginNames.length - serviceNames.length];
            }
            try {
                checkResult(cra[i]);
                Molecule rmol = cra[i].getResultMolecule(target);
                if (rmol != null) {
                    if (rmol.getDim() == 0) {
                        rmol.clean(2, null);
                    }
                    exporter.write(rmol);
                } else {
                    errors.append(lineSep+getMolID(target)+"\t"+name+": no result molecule available");
                    logger.log(target, name, new String[]{"no result molecule available"});
                }
                outputRemarks(target, name, cra[i]);
            } catch (PluginException e) {
                outputPluginError(target, name, e);
            } catch (Throwable e) {
                outputError(target, name, e);
                if (!ignoreError) {
                    throw new ExecutionException(e);
                }
            }
        }
    }

    /**
     * Rethrows a stored failure, unwrapping PluginExecutionException to its cause so a plugin's
     * own PluginException reaches the callers' PluginException branch.
     */
    private static void checkResult(CalculatorResultAccess access) throws Throwable {
        Throwable e = access.getThrowable();
        if (e != null) {
            throw (e instanceof PluginExecutionException) ? e.getCause() : e;
        }
    }

    /**
     * Always records the warning; outputError records only with ignoreError, as callers rethrow
     * otherwise.
     */
    private void outputPluginError(Molecule target, String pluginName, PluginException e) {
        errors.append(lineSep+getMolID(target)+"\t"+pluginName+": "+e.getMessage());
        logger.log(target, pluginName, e);
    }

    private void outputError(Molecule target, String pluginName, Throwable e) throws Exception {
        String id = getMolID(target);
        if (ignoreError) {
           errors.append(lineSep+id+"\t"+pluginName+": "+e.getMessage());
        }
        logger.log(target, pluginName, e);
    }

    private void outputRemarks(Molecule target, String pluginName, CalculatorResultAccess access) {
        outputRemarks(getMolID(target), target, pluginName, access);
    }

    /**
     * Records both a failed status message and any remark, each with the ID and command name.
     */
    private void outputRemarks(String id, Molecule target, String pluginName, CalculatorResultAccess access) {
        if (!access.isOK()) {
            errors.append(lineSep+id+":\t"+pluginName+": "+access.getResultMessage());
            logger.log(target, pluginName, new String[]{access.getResultMessage()});
        }
        String remark = access.getRemark();
        if (remark != null) {
            errors.append(lineSep+id+":\t"+pluginName+": "+remark);
            logger.log(target, pluginName, new String[]{remark});
        }
    }

    /**
     * Main access method.
     * @param args Command line arguments.
     */
    public static void main(String[] args) throws Exception {
        // Errors inside run are printed, not rethrown; the finally closes a logger that main
        // created.
        try {
            if (args.length == 0) {
                System.out.println(helptext+getAvailablePluginsHelpText(plugins)+examplestext);
                return;
            }
            CLQ clq = new CLQ(args, null);
            int[] indices = getPluginAndServiceNameIndices(args, plugins, services, calculators);
            int[] p = indices;
            int n = p.length;

            // No command found: -h prints the full help, -T names another tool, anything else
            // reports the missing calculation and lists the available ones.
            if (n == 0) {
                if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                    System.out.println(helptext+getAvailablePluginsHelpText(plugins)+examplestext);
                } else {
                    if (clq.lookup("-T", "--generate-training-data", "", 1, false, false) != null) {
                        System.err.println("Use \"cxtrain\" command line application or Instant JChem for prediction training.");
                    } else {
                        System.err.println("Calculation name is not found.");
                        System.err.println(getAvailablePluginsHelpText(plugins));
                    }
                }
                return;
            }

            //collect the general parameters to calcClq
            int argLen = p[0];
            // Tokens before the first command are general options and inputs. Example: "-S
            // mols.sdf logp -p 3" gives indices [2], general arguments ["-S","mols.sdf"] and logp
            // arguments ["-p","3"].
            String[] calcArgs = new String[argLen];
            System.arraycopy(args, 0, calcArgs, 0, argLen);

            // collect the command names and arguments
            String[] commandNames = new String[n];
            String[][] commandArgs = new String[n][];
            collectCommands(args, indices, n, commandNames, commandArgs);

            // split into plugin, service and calculator calls
            List<String> pNames = new ArrayList<String>();
            List<String> sNames = new ArrayList<String>();
            List<String> cNames = new ArrayList<String>();
            List<String[]> pArgs = new ArrayList<String[]>();
            List<String[]> sArgs = new ArrayList<String[]>();
            List<String[]> cArgs = new ArrayList<String[]>();
            splitCommands(commandNames, commandArgs, pNames, sNames, cNames, pArgs, sArgs, cArgs);
            String[] pluginNames = pNames.toArray(new String[0]);
            String[] serviceNames = sNames.toArray(new String[0]);
            String[] calculatorNames = cNames.toArray(new String[0]);
            String[][] pluginArgs = pArgs.toArray(new String[0][]);
            String[][] serviceArgs = sArgs.toArray(new String[0][]);
            String[][] calculatorArgs = cArgs.toArray(new String[0][]);
            // n now counts plugin commands only.
            n = pluginNames.length;

            // collect the parameters to CLQ objects
            CLQ calcClq = new CLQ(calcArgs, null);
            CLQ[] pluginClqs = createCLQs(pluginNames, pluginArgs);
            CLQ[] serviceClqs = createCLQs(serviceNames, serviceArgs);
            CLQ[] calculatorCLqs = createCLQs(calculatorNames, calculatorArgs);
            // null means a command had -h and its help is already printed, so nothing runs.
            if (pluginClqs == null || serviceClqs == null ||
                    calculatorCLqs == null) {
                return;
            }

            Calculator calculator = new Calculator();

            if (!loggerIsSet) {
                // Runs before calculator.run because time logging sets the instance's
                // singleTestMode.
                logger = createLogger(calcClq, args, calculator);
            }

            try {
                calculator.run(calcClq, pluginClqs, pluginNames, serviceClqs, serviceNames,
                        calculatorCLqs, calculatorNames);
            } catch (ServiceException se) {
                System.err.println(se.getMessage());
            } catch (PluginException e) {
                System.err.println(e);
            } catch (FileNotFoundException e) {
                System.err.println(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (!loggerIsSet) {
                logger.close();
            }
        }
    }

    /**
     * --logdb replaces the file or stream logger. Without --log it logs to standard error, default
     * format "smarts"; with --log to that file, default format "sdf"; a format= option overrides
     * either. The time option turns on timing and single mode; timelimit sets the limit, with an
     * unparsable number giving 0. Example: "--log-options format=mrv".
     */
    private static CalculatorLogger createLogger(CLQ clq, String[] args, Calculator calculator) throws ArgumentException {
        CLQ.Parameter logFile = clq.lookup("--log", "--log", 2, false, false);
        CLQ.Parameter logLevel = clq.lookup("--log-level", "--log-level", 2, false, false);
        CLQ.Parameter logOptions = clq.lookup("--log-options", "--log-options", 2, false, false);

        String level = (logLevel == null) ? CalculatorLogger.Level.ERROR.toString() : logLevel.getString();
        String[] options = logOptions == null ? null : logOptions.getString().split(",");

        String format = getOption(options, "format");

        CalculatorLogger logger = createDBLogger(clq);
        if (logger == null) {
            if (logFile == null) {
                logger = new CalculatorLogger(System.err, format.length() > 0 ? format : "smarts");
            } else {
                logger = new CalculatorLogger(logFile.getString(), format.length() > 0 ? format : "sdf");
            }
        }
        logger.setCommandLineParameters(args);
        logger.setLogLevel(level);
        if (getOption(options, "time").length() > 0) {
            logger.setTimeLogging(true);
            calculator.singleTestMode = true;
        }

        String time = getOption(options, "timelimit");
        if (time.length() > 0) {
            int limit = 0;
            try {
                limit = Integer.parseInt(time);
            } catch (NumberFormatException e) {
            }
            logger.setTimeLimit(limit);
        }
        return logger;
    }

    /**
     * Returns null unless --logdb is given; its value is the logger's connection target.
     */
    private static CalculatorLogger createDBLogger(CLQ clq) throws ArgumentException {
        CLQ.Parameter db = clq.lookup("--logdb", "--logdb", 2, false, false);
        if (db == null) {
            return null;
        }
        return new DBLogger(db.getString(), "root", "<DB_PASSWORD>");
    }

    /**
     * Finds the first entry that starts with the key. "key=value" returns the value, a bare key
     * returns "true", and an absent key or a null list returns "". Example: "format=mrv" for
     * "format" gives "mrv".
     */
    private static String getOption(String[] optionList, String key) {
        if (optionList == null) {
            return "";
        }
        for (int i = 0; i < optionList.length; i++) {
            if (optionList[i].startsWith(key.toLowerCase())) {
                int index = optionList[i].indexOf('=');
                if (index <= 0 || index >= optionList[i].length()) {
                    return "true";
                }else {
                    return optionList[i].substring(index + 1);
                }
            }
        }
        return "";
    }

    /**
     * Builds one CLQ per command. Every command is checked for -h, printing plugin, service or
     * calculator help as found, so several helps can print; any help makes the result null.
     */
    private static CLQ[] createCLQs(String[] names, String[][] args) throws ArgumentException {
        int n = names.length;
        CLQ[] clqs = new CLQ[n];
        boolean help = false;
        for (int i = 0; i < n; i++) {
            clqs[i] = new CLQ(args[i], null);
            if (clqs[i].lookup("-h", "--help", "", 1, false, false) != null) {
                PluginConfig pd = (PluginConfig)plugins.get(names[i]);
                if (pd != null) {
                    System.out.println(getPluginHelpText(pd));
                } else if (services.get(names[i]) != null) {
                    System.out.println(getServiceHelpText(services.get(names[i])));
                } else if (calculators.get(names[i]) != null) {
                    System.out.println(CalculatorRunner.getHelpText(calculators.get(names[i]), names[i]));
                }
                help = true;
            }
        }
        return (help) ? null : clqs;
    }

    /**
     * Plugins are checked first, then calculators; any other name is a service, since command
     * detection matched one of the three tables. Plugins win on a name clash.
     */
    private static void splitCommands(String[] commandNames, String[][] commandArgs,
            List<String> pNames, List<String> sNames, List<String> cNames,
            List<String[]> pArgs, List<String[]> sArgs, List<String[]> cArgs) {
        for (int i = 0; i < commandNames.length; i++) {
            if (plugins.containsKey(commandNames[i].toLowerCase())) {
                pNames.add(commandNames[i]);
                pArgs.add(commandArgs[i]);
            } else if(calculators.containsKey(commandNames[i].toLowerCase())) {
                cNames.add(commandNames[i]);
                cArgs.add(commandArgs[i]);
            } else {
                sNames.add(commandNames[i]);
                sArgs.add(commandArgs[i]);
            }
        }
    }

    /**
     * Each command's arguments run up to the next command or the end. Example: indices [2,5] over
     * 8 arguments give two arguments to each command. Names are lower-cased to match the table
     * keys.
     */
    private static void collectCommands(String[] args, int[] p, int n,
            String[] pluginNames, String[][] pluginArgs) {
        for (int i = 0; i < n; i++) {
            pluginNames[i] = args[p[i]].toLowerCase();
            int len = (i < n - 1) ? p[i+1] - p[i] - 1 : args.length - p[i] - 1;
            pluginArgs[i] = new String[len];
            System.arraycopy(args, p[i] + 1, pluginArgs[i], 0, len);
        }
    }

    /**
     * Installs an outside logger; main then neither replaces nor closes it.
     */
    static void setLogger(CalculatorLogger logger) {
        Calculator.logger = logger;
        loggerIsSet = true;
    }
}
