/*
 * Reads a CDXML document from a MolInputStream into a tree of CDXObject nodes and hands that tree
 * to CDXObjectReader, which fills a Molecule or MDocument. initMolImport must be called first to
 * store the stream. readMol and readDocument then call processFile, which parses the whole stream
 * with a DOM builder made from a shared static factory. processFile then builds the tree from the
 * root element down through recursive buildStruct calls. The tree root is kept in CDXMLRoot and is
 * replaced on every parse.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXConstants;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class CDXMLImport. The class for reading CDXML formated data.
 *
 * @see beldetia.marvin.io.MolImportModule
 */
public class CDXMLImport extends MolImportModule implements CDXConstants {

	/**
	 * Source stream set by initMolImport; its file pointer before and after parsing gives the
	 * molecule's start and end positions.
	 */
	MolInputStream mis;
	/**
	 * Root of the object tree from the latest processFile call; null until the first parse.
	 */
	CDXObject CDXMLRoot;
    /**
     * Shared by all instances and configured once in the static block below, before any builder is
     * made from it.
     */
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    static {
        try {
            // Stops the parser from fetching a DTD named in a DOCTYPE declaration, so a DOCTYPE
            // does not need a reachable DTD file.
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // external entities are never resolved
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // A parser that rejects any of these features makes class initialization fail, so no
            // builder is ever made from a partly configured factory.
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Copies the DOM node's attributes into prop, then turns each recognised child element into a
	 * CDXObject with a fixed numeric type, linked as a child of prop and filled by recursion. Tree
	 * depth follows the XML nesting, so deeply nested input leads to deep recursion.
	 */
	private void buildStruct(Node relement, CDXObject prop) {	
		NamedNodeMap attr = relement.getAttributes();
	        for (int i = 0; i < attr.getLength(); i++) {
	        	Node n = attr.item(i);
	        	// Values yes and no, in any letter case, are stored as true and false; for example
	        	// Bold="YES" becomes Bold=true, and every other value is kept as written.
	        	if (n.getNodeValue().equalsIgnoreCase("yes")) {
	        		prop.setProperty(n.getNodeName(), "true");
	        	} else { 
		        	if (n.getNodeValue().equalsIgnoreCase("no")) {
		        		prop.setProperty(n.getNodeName(), "false");
		        	} else {
			        	prop.setProperty(n.getNodeName(), n.getNodeValue());
		        	}
	        	}
	        	
	        	// An attribute named id in any case also sets the object ID. For example, id="12"
	        	// gives ID 12, while a non-numeric value makes parseInt throw
	        	// NumberFormatException.
	        	if (n.getNodeName().toLowerCase().equals("id")) { 
	        		prop.ID(Integer.parseInt(n.getNodeValue()));
	        	}
	        }
	        
	        NodeList ns = relement.getChildNodes();
	        // co is the slot that the next recognised child will fill; it moves on to its
	        // successor only after a child element has been consumed.
	        CDXObject co = new CDXObject();
	        for (int i = 0; i < ns.getLength(); i++) {
	        	Node n = ns.item(i);
	        	String s = n.getNodeName();
	        		// Each pass links co to the parent and to a fresh successor ot, replacing any
	        		// successor linked by an earlier pass over the same slot.
	        		co.setParent(prop);
	        		CDXObject ot = new CDXObject();
	        		co.setNext(ot);
	        		ot.setPrev(co);
	        		
	        		// Only the first slot is registered as the first child; later children are
	        		// reached through the next links.
	        		if (!prop.hasChild())
	        			prop.setFirstChild(co);

	        		
	        		// Text nodes, and element names not matched below, leave co unchanged, so the
	        		// same slot is reused for the next child.
	        		if (!s.equalsIgnoreCase("#text")) { 
    		
	        			// Each matched name, compared case-insensitively, sets a fixed type code,
	        			// recurses to fill the slot from that element, then advances co to ot.
	        			if (s.equalsIgnoreCase("b")) {
	        				co.setType(0x8005);
	        				buildStruct(n, co);
	        				co = ot;
	        			} else 
	        		
	        			if (s.equalsIgnoreCase("altgroup")) { 
	        				co.setType(0x800a);
	                        buildStruct(n, co); 
	        				co = ot;
	        			} else
		        		
		        		if (s.equalsIgnoreCase("border")) { 
		    				co.setType(0x8020);
		                    buildStruct(n, co); 
		    				co = ot;
		        		} else
			        		
			        	if (s.equalsIgnoreCase("bracketedgroup")) { 
			        		co.setType(0x8017);
			        		buildStruct(n, co); 
			        		co = ot;
			        	} else
				        		
				        if (s.equalsIgnoreCase("bracketattachment")) { 
				         	co.setType(0x8018);
				            buildStruct(n, co); 
				            co = ot;
				        } else
					        		
					    if (s.equalsIgnoreCase("chemicalproperty")) { 
					        co.setType(0x8026);
					        buildStruct(n, co); 
					        co = ot;
					    } else
						        		
						if (s.equalsIgnoreCase("constraint")) { 
						    co.setType(0x8022);
							buildStruct(n, co); 
							co = ot;
						} else
							        		
						if (s.equalsIgnoreCase("color")) { 
					        co.setType(0x0301);
					        buildStruct(n, co); 
					        co = ot;
						} else
								        		
						if (s.equalsIgnoreCase("colortable")) { 
						    co.setType(0x0300);
							buildStruct(n, co); 
							co = ot;
						} else
									        		
						if (s.equalsIgnoreCase("curve")) { 
							co.setType(0x8008);
							buildStruct(n, co);  
							co = ot;
						} else
										        		
						if (s.equalsIgnoreCase("crossreference")) { 
							co.setType(0x8014);
						    buildStruct(n, co); 
						    co = ot;
						} else
											        		
						if (s.equalsIgnoreCase("fragment")) { 
							co.setType(0x8003);
						    buildStruct(n, co); 
						    co = ot;
						} else
													        		
						if (s.equalsIgnoreCase("fonttable")) { 
							co.setType(0x0100);
							buildStruct(n, co); 
						    co = ot;
						} else

						if (s.equalsIgnoreCase("font")) { 
							co.setType(0x0101);
							buildStruct(n, co); 
							co = ot;
						} else
															        		
						if (s.equalsIgnoreCase("geometry")) { 
							co.setType(0x8021);
							buildStruct(n, co); 
							co = ot;
						} else

						if (s.equalsIgnoreCase("graphic")) { 
							co.setType(0x8007);
							buildStruct(n, co); 
							co = ot;
						} else

						if (s.equalsIgnoreCase("group")) { 
							co.setType(0x8002);
							buildStruct(n, co); 
							co = ot;
						} else
								        		
						if (s.equalsIgnoreCase("n")) { 
							co.setType(0x8004);
							buildStruct(n, co); 
							co = ot;
								        		
						} else
								        			
						if (s.equalsIgnoreCase("objecttag")) { 
							co.setType(0x8011);
							buildStruct(n, co); 
							co = ot;
								        			
						} else

						if (s.equalsIgnoreCase("page")) { 
							co.setType(0x8001);
							buildStruct(n, co); 
							co = ot;
								        			
						} else
										        				
						if (s.equalsIgnoreCase("s")) { 
							co.setType(0x0102);
								// The element's whole text content is stored as Text before its
								// attributes are copied by the recursive call.
								co.setProperty("Text", n.getTextContent());
								buildStruct(n, co); 
								co = ot;
										        			
						} else
												        				
						if (s.equalsIgnoreCase("scheme")) { 
							co.setType(0x800d);
								buildStruct(n, co); 
								co = ot;
										        			
						} else
														        				
						if (s.equalsIgnoreCase("sequence")) { 
							co.setType(0x8013);
								buildStruct(n, co); 
								co = ot;
										        			
						} else
														        				
						if (s.equalsIgnoreCase("spectrum")) { 
							co.setType(0x8010);
								buildStruct(n, co); 
								co = ot;
										        			
						} else
														        				
						if (s.equalsIgnoreCase("splitter")) { 
								co.setType(0x8015);
								buildStruct(n, co); 
								co = ot;
										        			
						} else
							
						if (s.equalsIgnoreCase("step")) { 
							  co.setType(0x800E);
							  buildStruct(n, co); 
							  co = ot;
							
						} else
										        				
						if (s.equalsIgnoreCase("t")) { 
							co.setType(0x8006);
							// getTextContent joins the text of all descendants, so a t holding
							// several s elements gets their texts concatenated in document order,
							// while each s also keeps its own Text.
							co.appendProperty("Text", n.getTextContent());
							buildStruct(n, co); 
							co = ot;
							
						} else
														        				
						if (s.equalsIgnoreCase("table")) { 
							co.setType(0x8016);
							buildStruct(n, co);
							co = ot;
							
						} else
														        				
						if (s.equalsIgnoreCase("tlcplate")) { 
							co.setType(0x801d);
							buildStruct(n, co);
							co = ot;
							
						} else
														        				
						if (s.equalsIgnoreCase("tlclane")) { 
							co.setType(0x801e);
							buildStruct(n, co);
							co = ot;
							
						} else
														        				
						if (s.equalsIgnoreCase("tlcspot")) { 
							co.setType(0x801f);
							buildStruct(n, co);
							co = ot;
							
						} else
														        				
						if (s.equalsIgnoreCase("templategrid")) { 
							co.setType(0x800b);
							buildStruct(n, co);
							co = ot;
							
						} else
														        				
						if(s.equalsIgnoreCase("rlogic")) {
					        	co.setType(0x8029);
					        	buildStruct(n, co);
					        	co = ot;
							
					    } else
														        				
						if(s.equalsIgnoreCase("rlogicitem")) {
					        	co.setType(0x802a);
					        	buildStruct(n, co);
					            co = ot;
							
						} else
														        				
						if(s.equalsIgnoreCase("represent")) {
					        	co.setType(0x000e);
					        	buildStruct(n, co);
					        	co = ot;
							
					    }						
					}
	        }
	}
	
	/**
	 * Parses the stream and rebuilds CDXMLRoot from scratch with root type 0x8000; mis must
	 * already have been set by initMolImport.
	 */
	public void processFile() throws MolFormatException, IOException {
		Document doc = this.getDocumentFromInputStream();
        Element relement = doc.getDocumentElement(); 
        CDXMLRoot = new CDXObject(0x8000);
        buildStruct(relement, CDXMLRoot);
	}
	
    /**
     * SAX and parser configuration errors are rethrown as MolFormatException, while IOExceptions
     * from the stream pass through unchanged.
     */
    private Document getDocumentFromInputStream() throws IOException, MolFormatException {
        try {
            DocumentBuilder builder = getDocumentBuilder();
            Document doc = builder.parse(mis);
            return doc;
        } catch (javax.xml.parsers.ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
    }

    private synchronized DocumentBuilder getDocumentBuilder()
            throws ParserConfigurationException {
        // A new builder is created for every parse, so no builder state carries over between
        // documents.
        DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
        return builder;
    }

	/**
	* Initializes the import with the input stream.
	*
	* @param   mis     the inputstream
	*/  

	public void initMolImport(MolInputStream mis)
	        throws MolFormatException, IOException {
		// Only stores the stream; nothing is read until readMol or readDocument is called.
		this.mis = mis;	
	}

	/**
	 * The string argument is ignored, so this has the same effect as the one-argument form.
	 */
	public void initMolImport(MolInputStream mis, String s) {
		this.mis = mis;	
	}

    /**
     * Records the stream position before and after parsing as the molecule's start and end
     * positions, and lets CDXObjectReader fill mol from the tree. clearForImport is given cdx,
     * matching the CDX reader that fills the molecule. Always returns true; parse errors surface
     * as exceptions instead.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {	
		mol.clearForImport("cdx");
        mol.setStartPosition(mis.getFilePointer());
        processFile();
     	CDXObjectReader cor = new CDXObjectReader();	
	    cor.readMol(this.CDXMLRoot, mol);
	    
	    mol.setEndPosition(mis.getFilePointer());
	    return true;
	}
	
    /**
     * Molecules created for this import are RgMolecule instances.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Always true, marking this importer as able to read whole documents through readDocument.
     */
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Parses the stream and returns whatever CDXObjectReader.readDocument returns, rather than md
     * itself.
     */
    public MDocument readDocument(MDocument md) throws IOException {
        processFile();
        CDXObjectReader cor = new CDXObjectReader();
        md = cor.readDocument(this.CDXMLRoot, md);
        return md;
    }
	
}
