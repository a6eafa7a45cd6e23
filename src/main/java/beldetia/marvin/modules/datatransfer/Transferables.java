package beldetia.marvin.modules.datatransfer;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Contains the transferable descriptors, the configuration data of DatatransferModule.
 * A transferable format is represented with TransferableDescriptor having a unique name. Which formats included and their attributes (ie. priority, copy as dialog availability) is specified in the properties file.
 * Provides basic methods to obtain descendants of the MTransferable supertype by name, or lists of transferable formats by desired feature (ie. default transferables, input transferables).
 *
 */
public final class Transferables {
    /**
     * Eagerly created while the class loads; construction reads every property file and builds the
     * whole descriptor list before getInstance can return it.
     */
    private static Transferables instance   = new Transferables();

	static {
    	// Runs after the constructor, so transferableData is already filled; if the properties
    	// resource failed to load it is still null and this loop would throw.
    	instance.registerNativeNames();
    }

    // Transferable vars
    private List<TransferableDescriptor> transferableData;
    private String OLEId;
    private String OLECoveredFormats;
    private boolean oleSupported = Environment.isOLESupported();
    private String defaultId;
    private List<String> separator;
    // Properties container
    private Properties props;

    private Transferables() {

    	Properties defaultProps = new Properties();
    	try {
			// Bundled defaults sit next to this class; they back every lookup below, so an
			// override file only needs the keys it changes.
			defaultProps.load(this.getClass().getResourceAsStream("Transferables.properties"));
	        props = new Properties(defaultProps);

			if (!Environment.isUseDefaultDatatransferConfig()) {
				// An optional user override is read over the defaults unless the environment
				// forces the bundled configuration.
				InputStream is = BasicEnvironment.getResourceAsStream(getClass(), "/beldetia/marvin/datatransfer.properties");
				if (is != null) {
					props.load(is);
				}
			}

			// Process properties
			configure(props);

		    defaultId = props.getProperty("default.name");
		    OLEId = props.getProperty("ole.name");
	        OLECoveredFormats = props.getProperty("ole.coveredformats");
	        // Boolean.valueOf treats a missing or misspelled ole.enabled as false, which strips
	        // OLE and re-adds its covered formats as default ones.
	        if (!Boolean.valueOf(props.getProperty("ole.enabled")) || !isOLESupported()) {
	            this.removeOLESupport();
	        }
	        separator = new ArrayList<>();
	        // Each separator entry is a format key, stored as its display name so it can be
	        // matched against descriptor names in the copy-as list.
	        for (String s : props.getProperty("separator").split(",")) {
	            separator.add(props.getProperty(s + ".name"));
	        }
		} catch (IOException e) {
			// On failure only this message is printed; props, separator and OLECoveredFormats may
			// stay null and later calls can fail on them.
			System.err.println("Marvin ERROR: Copy module could not be initialized.");
		}
    }

	public static Transferables getInstance() {
        return instance;
    }
	  
    // Transferable access methods //

	/**
     * Creates an instance of the transferable described by this descriptor.
     * 
     * @param d
     * @return
     */
	private MTransferable createTransferable(TransferableDescriptor d){
		if (d == null){
			return null;
		}
		try {
			// Implementations are looked up by name and need a public no-arg constructor; any
			// reflection failure yields null, so callers skip that format rather than abort.
			Class<?> cl = Class.forName(d.getRepresentationClass());
			return (MTransferable) cl.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			return null;
		}			
	}
	
    /**
     * Empty method, singleton instance is initialized in the deafult ctor.
     * @deprecated 
     */
    @Deprecated
    public void init() {
        //intentionally empty
    }
    
    /**
     * Loads the native names for all available transferables into MTransferable class variables.
     */
    private synchronized void registerNativeNames() {
        for (TransferableDescriptor d : transferableData){
        	MTransferable t =  createTransferable(d);
        	if (t != null){
        		t.registerNativeNames();
        	}
        }
    }    

    /**
     * Removes a transferable format descriptor by its name.
     * 
     * @param name
     * @return
     */
    public TransferableDescriptor removeTransferableDescriptor(String name){
        // Returns right after removing, so the for-each iterator is never advanced over the
        // changed list; only the first match is removed.
        for (TransferableDescriptor d : transferableData){
        	if (d.getName().equals(name)) {
        		transferableData.remove(d);
        		return d;
        	}
        }
        return null;
    }
   
    /**
     * Registers a transferable format runtime.
     * 
     * @param data
     */
    public void addTransferableDescriptor(TransferableDescriptor data){
    	if (data != null){
    		synchronized(transferableData){
    			transferableData.add(data);
    			// Sorting on every add keeps the list in the descriptors' natural order, which the
    			// copy-list methods rely on.
    			Collections.sort(transferableData);
    		}
    	}
    }

    /**
     * Returns an unmodifiable, ordered list of transferable formats enabled for the copy to clipboard function.
     * 
     * @return
     */
    public List<MTransferable> getDefaultTransferables() {
        ArrayList<MTransferable> list = new ArrayList<>();
		List<TransferableDescriptor> td = null;
        synchronized (transferableData){
        	// Snapshot under the lock so the slow reflective creation below runs without holding
        	// it.
        	td = new ArrayList<>(transferableData); 
        }
        Collections.sort(td);
        for (TransferableDescriptor d : td){
        	if (d.isDefaultTransferable()){
        		MTransferable t = createTransferable(d);
        		if (t != null){
        			t.registerNativeNames();
        			list.add(t);
        		}        		
        	}
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns an unmodifiable, ordered list of transferable formats enabled for the drag'n'drop operations.
     * 
     * @return
     */
    public List<MTransferable> getDndTransferables() {
        ArrayList<MTransferable> list = new ArrayList<>();
		List<TransferableDescriptor> td = null;
        synchronized (transferableData){
        	td = new ArrayList<>(transferableData); 
        }
        Collections.sort(td);
        for (TransferableDescriptor d : td){
        	if (d.isDndTransferable()){
        		MTransferable t = createTransferable(d);
        		if (t != null){
        			t.registerNativeNames();
        			list.add(t);
        		}        		 
        	}
        }
        return Collections.unmodifiableList(list);
    }    
    
    /**
     * Returns an unmodifiable, ordered list of transferable formats available for the paste from clipboard operations.
     * 
     * @return
     */
    public List<MTransferable> getInputTransferables() {
    	ArrayList<MTransferable> list = new ArrayList<>();
		List<TransferableDescriptor> td = null;
        synchronized (transferableData){
        	td = new ArrayList<>(transferableData); 
        }
        // Paste order uses the paste priority instead of the descriptors' natural order used for
        // copy.
        td.sort(new InputTransferableComparator());
        for (TransferableDescriptor d : td){
        	MTransferable t = createTransferable(d);
        	// Unlike the copy lists, each format is instantiated before filtering, since input
        	// availability is asked of the instance.
        	if (t != null && t.isInputAvailable()){
        		t.registerNativeNames();
        		list.add(t);
        	}
        }
        return Collections.unmodifiableList(list);
    }
        
    private class InputTransferableComparator implements Comparator<TransferableDescriptor>{

		@Override
		public int compare(TransferableDescriptor o1, TransferableDescriptor o2) {
			return o1.getInputPriority().compareTo(o2.getInputPriority());
		}    	
    }
    
    /**
     * Returns an unmodifiable, ordered list of transferable formats enabled for the copy-as operations.
     * 
     * @return
     */
    public List<String> getCopyAsTransferableNames() {
    	ArrayList<String> names = new ArrayList<>();
        // OLE, when present, always heads the copy-as names.
        if (OLEId != null && oleSupported) {
        	names.add(OLEId);
        }
		List<TransferableDescriptor> td = null;
        synchronized (transferableData){
        	td = new ArrayList<>(transferableData); 
        }
        Collections.sort(td);
        for (TransferableDescriptor d : td){
        	if (d.isCopyAsTransferable()){
        		names.add(d.getName());
        		// The dashed entry is a display separator placed after formats named in the
        		// separator property, not a format name.
        		if (separator.contains(d.getName())) names.add("   ---------"); // separator
        	}
        }
        return Collections.unmodifiableList(names);
    }
    
	public MTransferable getTransferable(String nameStr) {
        // A null name means the configured default format; "___dnd" is an alias resolved to the
        // drag-and-drop format name.
        String name = nameStr == null ? defaultId : nameStr;
        if (name.equals("___dnd")) {
        	name = props.getProperty("dnd.name");
        }
		TransferableDescriptor d = null;
        int i = 0;
        synchronized (transferableData){
        	while(d == null && i < transferableData.size()){
        		TransferableDescriptor temp = transferableData.get(i);
        		// Linear search stops at the first descriptor whose name matches; an unknown name
        		// yields null.
        		if (temp!= null && temp.getName().equals(name)) {
        			d = temp;
        		}
        		i++;
        	}
        }        
        MTransferable t = createTransferable(d);
        if (t != null){
        	t.registerNativeNames();
        }
        return t;
    }

    /**
     * Returns the transferable format configured for strings.
     */
    public MTransferable getStringTransferable() {
        return getTransferable(props.getProperty("string.name"));
    }

    /**
     * Returns the name of transferable format representing MRV.
     * 
     * @return 
     */
    public String getMRVTransferableName() {
		return props.getProperty("mrv.name");
    }

    public String getPDFTransferableName() {
		return props.getProperty("pdf.name");
    }

    // OLE
    
    /**
     * Returns the name of the transferable format representing OLE.
     * 
     * @return String
     */
    public String getOLEId() {
        return OLEId;
    }
    
    /**
     * Indicates whether the OLE copy function is available.
     * 
     * @return boolean
     */
    public boolean isOLESupported() {
        return oleSupported;
    }
    
    /**
     * To be called when OLE is no longer supported. Removes any trace of it during runtime.
     */
	@Deprecated
    public void OLEIsRemoved() {
        this.removeOLESupport();
    }
	
	/**
     * To be called when OLE is no longer supported. Removes any trace of it during runtime.
     */
    public void removeOLESupport() {
        this.oleSupported = false;
        MarvinOLETransfer.removeOLEReference();
        
        // Each covered format is removed and re-added with its default and drag-and-drop flags
        // recomputed, as configure left covered formats out of the defaults while OLE could stand
        // in for them.
        for (String s : OLECoveredFormats.split(",")){
            TransferableDescriptor d = removeTransferableDescriptor(props.getProperty(s+".name"));
            if (d == null) {
                // format is disabled or not available
                continue;
            }
            // Both default and drag-and-drop use this same value, matching how configure computes
            // isdnd.
            boolean def = Boolean.valueOf(props.getProperty(s+".use.default")) && runtimeValOf(props.getProperty(s+".use.default.depends"));
            this.addTransferableDescriptor(new TransferableDescriptor(d.getName(), d.getRepresentationClass(), d.getPriority(), d.getInputPriority(), def, d.isCopyAsTransferable(), def));
        }
    }

    private void configure(Properties properties) {
    	this.transferableData = new ArrayList<>();
        String pckg = properties.getProperty("implementation.package");    	
        String keys = properties.getProperty("implementation.keys");
        for (String s : keys.split(",")){
            // A missing disabled flag reads as false, so formats are enabled unless explicitly
            // disabled.
            if (!Boolean.valueOf(props.getProperty(s+".disabled"))){
                String name = properties.getProperty(s+".name");
                String repClass = properties.getProperty(s+".implementation");
                // A missing priority makes Integer.valueOf throw NumberFormatException, which is
                // not caught here, so the null checks below never see null priorities.
                Integer prior = Integer.valueOf(properties.getProperty(s+".priority.copy"));
                Integer iprior = Integer.valueOf(properties.getProperty(s+".priority.paste"));
                // Formats listed in ole.coveredformats are kept out of the default copy set; the
                // check is a substring match, so key "mol" would also match a listed "smol".
                boolean isdef = Boolean.valueOf(properties.getProperty(s+".use.default")) && runtimeValOf(properties.getProperty(s+".use.default.depends")) &&
                		(properties.getProperty("ole.coveredformats") == null || (properties.getProperty("ole.coveredformats") != null && !properties.getProperty("ole.coveredformats").contains(s)));
                boolean iscopyas = Boolean.valueOf(properties.getProperty(s+".use.dialog")) && runtimeValOf(properties.getProperty(s+".use.dialog.depends"));
                boolean isdnd = Boolean.valueOf(properties.getProperty(s+".use.default")) && runtimeValOf(properties.getProperty(s+".use.default.depends"));
                if (pckg != null 
                        && name != null 
                        && repClass != null 
                        && prior != null 
                        && iprior != null) 
                {           
                	try {
                		// A preload class that cannot be found drops this whole format from the
                		// list.
                		preloadIfNeeded(properties, s, isdef);
                    this.transferableData.add(new TransferableDescriptor(name, pckg+"."+repClass, prior, iprior, isdef, iscopyas, isdnd));
                	} catch (ClassNotFoundException e) {
                    // format was specified but couldn't be found
                		}
                }
            }
        }        
    }

    private void preloadIfNeeded(Properties properties, String formatPropertyKey, boolean isFormatInDefault) throws ClassNotFoundException {
        boolean preloadDef = Boolean.valueOf(properties.getProperty("default.preload"));
        boolean preloadDefCopy = Boolean.valueOf(properties.getProperty("default.preload.copy"));
        boolean preloadDefPaste = Boolean.valueOf(properties.getProperty("default.preload.paste"));
		boolean preload = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload"));
		boolean preloadCopy = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.copy"));
		boolean preloadPaste = Boolean.valueOf(properties.getProperty(formatPropertyKey + ".preload.paste"));

		String preloadClass = properties.getProperty(formatPropertyKey + ".preload.class");
        String preloadClassCopy = properties.getProperty(formatPropertyKey + ".preload.copy.class");
        String preloadClassPaste = properties.getProperty(formatPropertyKey + ".preload.paste.class");

        // The general preload class loads if any preload flag for the format is set, or if the
        // format is in the default set and any default preload flag is set.
        if (preloadClass != null && !preloadClass.equals("") && (preload || preloadCopy || preloadPaste || isFormatInDefault && (preloadDef || preloadDefCopy || preloadDefPaste))) {
            Class.forName(preloadClass);
        }
        if (preloadClassCopy != null && !preloadClassCopy.equals("") && (preload || preloadCopy || isFormatInDefault && (preloadDef || preloadDefCopy))) {
            Class.forName(preloadClassCopy);
    }
        if (preloadClassPaste != null && !preloadClassPaste.equals("") && (preload || preloadPaste || isFormatInDefault && (preloadDef || preloadDefPaste))) {
            Class.forName(preloadClassPaste);
        }
    }

    private boolean runtimeValOf(String dependency) {
    	// No dependency means no condition, so the feature is allowed.
    	if (dependency == null) return true;
    	boolean ret = true;
		// Tokens are found by substring and combined with AND; "windows,macos" can only be true on
		// a system reporting both.
		if (dependency.contains("olesupported")) {
			ret = ret && (Environment.isOLESupported() && Boolean.valueOf(props.getProperty("ole.enabled")));
    	}
    	if (dependency.contains("windows")) {
    		ret = ret && BasicEnvironment.isWindows();
    	}
    	if (dependency.contains("macos")) {
    		ret = ret && BasicEnvironment.isMacOs();
    	}
    	if (dependency.contains("false")) {
    		ret = false; // if contains false, result is always false
    	}
		return ret;
    }
}
