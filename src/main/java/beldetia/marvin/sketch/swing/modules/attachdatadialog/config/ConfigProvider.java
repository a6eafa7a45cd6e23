package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the list of data contexts read from a configuration file, or the built-in default list
 * when no usable file is given or loading fails.
 */
public class ConfigProvider {
	
	private List<Context> contextList;

    /**
     * The Constructor calls the parser to load or retrieve one configuration
     */    
    public ConfigProvider() {
    	this(null);
    }
    
    /**
    * The Constructor calls the parser to load or retrieve one configuration
    * @param configLocation: where to load the config file from
    */        
    public ConfigProvider(String configLocation) {
    	init();
    	// A null location selects the built-in defaults directly; any other value is resolved
    	// through DotfileUtil before it is read.
    	if (configLocation != null)
    		loadConfig(configLocation);
    	else
    		loadDefaultConfig();
    }
    
    
    /*
     * METHODS FOR READING THE LOADED CONFIG FROM IT
     */
    
    /**
    * Returns the labels of the different contexts set in the config
    * @return list of context labels
    */      
    public List<String> getContextNames() {
    	List<String> ret = new ArrayList<String>();
    	for (Context c : contextList)
    		ret.add(c.getDisplayName());
    	return ret;
    }

    /**
    * Returns the Context object representing the context with the given name
    * @param name: the name of the wanted context
    * @return wanted a Context object
    */           
    public Context getContext(String name) {
    	for (Context c : contextList) {
    		// Matching is on the internal name, not the display name, and is case sensitive; the
    		// first match in list order wins when names repeat.
    		if (c.getName().equals(name)) {
    			return c;
    		}
    	}
    	
    	return null;
    }
    
    
    
    /**
    * Returns the Context object representing the default context (ie. "Group" or the first)
    * @return the default Context object
    */              
    public Context getDefaultContext() {
    	// Prefers the context named "Group"; otherwise the first one loaded. Returns null only
    	// when the list is empty, which the constructors never leave it.
    	Context ret = this.getContext("Group");
    	if (ret == null && !this.contextList.isEmpty())
    		ret = contextList.get(0);
    	return ret;
    }

    /**
    * Returns the Context object which has the given displayname
    * @param name: the displayname of the wanted context
    * @return the Context object
    */              
    public Context getContextByDisplayName(String name) {
    	for (Context c : contextList) {
    		if (c.getDisplayName().equals(name)) {
    			return c;
    		}
    	}
    	
    	return null;
    }
    
    /**
    * Returns the Context object which has a dataName entry with the specified fielname
    * @param name: the wanted fieldname to look for
    * @return the Context which has the field with that name
    */            
    public Context getContextByFieldName(String name) {
    	for (Context c : contextList) {
    		// This includes the empty Name that editable contexts keep at index 0, so asking for
    		// "" matches the first editable context.
    		if (c.getDataNames().contains(name)) {
    			return c;
    		}
    	}
    	
    	return null;
    }
    
    
    
    /*    
     * METHODS FOR READING AND LOADING THE CONFIG FILE
     */
    
    /**
    * Loads the config file to local settings, falls back to the default configuration on failure
    * @param configLocation: where to load the config file from
    */            
    private void loadConfig(String configLocation) {
    	
    	File config = DotfileUtil.getDotFile(configLocation);
    	
    	InputStream stream = null;
    	try {
    		// A missing or unreadable file is detected through the null stream below rather than
    		// in this catch block.
    		stream = new FileInputStream(config);
    	}
    	catch (IOException e) {
    	}
    	
    	if (stream == null) {
    		loadDefaultConfig();
    		return;
    	}
    	
    	try {
    		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    		/* secure processing of XML, see JDK API */
    		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		SAXParser parser = parserFactory.newSAXParser();
    		// Together with the feature above, this stops the parser from fetching external
    		// entities or DTDs named in the config file.
    		parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "false");
    		
    		DefaultHandler handler = new ConfigXMLHandler();
    	    parser.parse(stream, handler);
    	}
    	catch (ParserConfigurationException e) {
    		e.printStackTrace();
    		// A parse error can leave some contexts already added by the handler, and the defaults
    		// are then added after them.
    		loadDefaultConfig();
    	}
    	catch (SAXException e) {
    		e.printStackTrace();
    		loadDefaultConfig();
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		loadDefaultConfig();
    	}
    	
    	// A file that parses cleanly but declares no context still ends with the defaults, so the
    	// list is never empty.
    	if (contextList.isEmpty())
    		loadDefaultConfig();
    	
    }
    
    /**
    * Loads the default configuration to local settings
    */            
    private void loadDefaultConfig() {

		Context group = new Context("Group");
		group.setDisplayName("Group (Selection)");
    	
    	Context fragment = new Context("Fragment");
    	fragment.addDataName(new Name("COEFF"));
    	fragment.addDataName(new Name("Stoichiometry"));
    	fragment.addDataName(new Name("[DUP]"));
    	fragment.addDataName(new Name("REAGENT"));
    	
		// The list order here is the order in which getContextNames reports the contexts, and
		// "Atom" is first.
		this.contextList.add(new Context("Atom"));
		this.contextList.add(new Context("Bond"));
		this.contextList.add(new Context("Single Bond"));
		this.contextList.add(new Context("Double Bond"));
		this.contextList.add(fragment);
		this.contextList.add(group);
		
		// Every context except Fragment gets "[DUP]" here; Fragment already received it in its own
		// list of names above.
		for (Context c : this.contextList) {
			if (!c.getName().equals("Fragment")) {
				c.addDataName(new Name("[DUP]"));
			}
		}
    }

    
    /**
    * Initializes the local variables
    */            
    private void init() {
    	this.contextList = new ArrayList<Context>();
    }
    
    
    /*
     * THE NESTED HELPER CLASSE FOR SAX-ING THE FILE  
     */
    
    /**
     * The class is for XML parsing, pulls out the data of the Name-s and Context-s
     */
	private class ConfigXMLHandler extends DefaultHandler {
		
		/**
		 * Holds the context and name whose tags are currently open. A dataname outside a context
		 * tag makes endElement fail on the null context.
		 */
		Context actualContext;
		Name actualName;
		/**
		 * Set between the value or unit tags so that the characters callback knows which list
		 * receives the text.
		 */
		boolean readingValue, readingUnit;
		
		/**
	     * Handles the opening tags from the XML file: (re)initializes the pointers and reads out the atributes
	     */
		@Override
		public void startElement (String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("context")) {
				// Each new Context starts with one empty Name, because of the one-argument
				// constructor, before any dataname is added.
				this.actualContext = new Context(attributes.getValue("name"));
				
				String displayName = null;
				if ((displayName = attributes.getValue("displayName")) != null)
					actualContext.setDisplayName(displayName);
				
				String restrictName = null;
				if ((restrictName = attributes.getValue("nameFieldEditable")) != null)
					actualContext.setNameFieldEditable(Boolean.parseBoolean(restrictName));
				
			}
			else if (qName.equals("dataname")) {
				this.actualName = new Name(attributes.getValue("textRepresentation"));
				
				String tag = null;
				if ((tag = attributes.getValue("defaultTag")) != null)
					actualName.setDefaultTag(tag);
				
				String ismulti = null;
				if ((ismulti = attributes.getValue("multipleValuesEnabled")) != null)
					actualName.setMultipleSelect(Boolean.parseBoolean(ismulti));

				String restrictValue = null;
				if ((restrictValue = attributes.getValue("valueFieldEditable")) != null)
					actualName.setValueFieldEditable(Boolean.parseBoolean(restrictValue));
				
			}
			else if (qName.equals("value"))
				this.readingValue = true;
			else if (qName.equals("unit"))
				this.readingUnit = true;
		}
		
		
		/**
	     * Handles the actual string value betben the tags
	     */
		@Override
		public void characters (char[] ch, int start, int length) {
			if (this.readingValue) {
				String textContent = readContent(ch, start, length);
				// SAX may split one text node into several calls, and then one value becomes
				// several entries; whitespace between tags is only added when one of these flags
				// is set.
				this.actualName.addValue(textContent);
			}
			else if (this.readingUnit) {
				String textContent = readContent(ch, start, length);
				this.actualName.addUnit(textContent);
			}
		}
		
		
		/**
	     * Handles the closing tags from the XML file: (re)initializes the pointers and possibly adds newly constructed Context-s or Name-s 
	     * to the overall structure
	     */
		@Override
		public void endElement(String uri, String localName, String qName){
			if (qName.equals("context")) {
				contextList.add(this.actualContext);
				this.actualContext = null;
			}
			else if (qName.equals("dataname")) {
				this.actualContext.addDataName(this.actualName);
				this.actualName = null;
			}
			else if (qName.equals("value"))
				this.readingValue = false;
			else if (qName.equals("unit"))
				this.readingUnit = false;
		}		
	
		
		/**
	     * Handles the actual string value buffer for the characters method for the SAX parser
		 * @param ch: the parsed (input) string
		 * @param start: the start index where the actual value (not tagname) begins
		 * @param length: the length of that actual value (length of the string from the stasrt postion)
		 * @return the simple string representation of the parsed string (this method just "casts")
	     */
		private String readContent(char[] ch, int start, int length) { //just for the sake of the SAX parsing
			// Copies only the slice from start to start + length, since the buffer the parser
			// passes can hold other characters outside it.
			char[] valueChars = new char[length];
			for (int i = 0; i < length; i++)
				valueChars[i] = ch[start + i];
			return new String(valueChars);
		}
		
	}
    
}
