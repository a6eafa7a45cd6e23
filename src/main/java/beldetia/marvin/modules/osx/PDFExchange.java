/*
 * Converts molecules to and from PDF bytes. Export builds a FreeHEP PDF page of the requested
 * size, configures a MolPrinter from display properties through initPrinter, paints the molecule
 * and stores its MRV text as the document subject. Import opens the PDF with ICEpdf and parses
 * that subject back into a Molecule, so a round trip depends on the subject holding molecule
 * source as export writes it. Both directions return null on the failures they catch.
 */
package beldetia.marvin.modules.osx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFExchange {

    private static final Logger LOG = LoggerFactory.getLogger(PDFExchange.class.getName());

    /**
     * Exports Molecule to PDF Bytestream
     *
     * @param mol
     * @param properties
     * @return the PDF bytes, or null if the export failed
     */
    public static byte[] exportToPdf(Molecule mol, Properties properties) {
        // A new FreehepExchange is created for each call, and it has no fields, so calls share no
        // state.
        FreehepExchange fhep = new FreehepExchange();
        return fhep.export(mol, properties);
    }

    /**
     * Imports Molecule from PDF InputStream
     *
     * @param pdfStream
     * @return the molecule stored in the PDF subject, or null if the import failed
     */
    public static Molecule importFromPDF(InputStream pdfStream) {
        // Delegates to the ICEpdf reader, which returns null when the PDF cannot be read.
        return IcePdfExchange.getMolecule(pdfStream);
    }

    /**
     * Calculates DPIUnit from given Scale
     *
     * @param printer
     * @return the DPI unit, clamped between 1 and 75000
     */
    private static float calculateDPIUnit(MolPrinter printer) {
        // Maps the printer scale to a DPI unit as scale / 18 * 72, which is four times the scale;
        // for example, a scale of 9 gives 36.
        float dpiUnit = (float) (printer.getScale() / 18.0) * 72.f;
        // Results are clamped to the range 1 to 75000 with a warning; for example, a scale of 0.1
        // gives 0.4, which is raised to 1.
        if (dpiUnit < 1.f) {
            LOG.warn("Exporting pdf with undersized fonts");
            dpiUnit = 1.f;
        } else if (dpiUnit > 75000.f) {
            LOG.warn("Exporting pdf with oversized fonts");
            dpiUnit = 75000.f;
        }
        return dpiUnit;
    }

    /**
     * Initialises printer with given properties
     *
     * @param properties
     * @param printer
     */
    private static void initPrinter(Properties properties, MolPrinter printer) {
        // Each setting reads one property with a string default, so an empty Properties yields a
        // full default configuration. A malformed number in the parseDouble or parseInt calls
        // below throws NumberFormatException out of this method.
        printer.setBondLengthVisible(MolPanel.isTrue(properties.getProperty("bondLengthVisible", "false")));
        printer.setRLogicVisible(MolPanel.isTrue(properties.getProperty("rLogicVisible", "false")));
        printer.setValenceErrorVisible(MolPanel.isTrue(properties.getProperty("valenceErrorVisible", "true")));
        try {
            // chiralitySupport may be a number or an option name. A non-numeric value is looked up
            // by its position in RS_OPTIONS, and a name not in that list gives -1.
            printer.setChiralitySupport(Integer.valueOf(properties.getProperty("chiralitySupport", "0")));
        }catch( NumberFormatException ex ){
            printer.setChiralitySupport( Arrays.asList(DispOptConsts.RS_OPTIONS).indexOf(properties.getProperty("chiralitySupport", "off")));
        }
        printer.setCarbonVisibility( properties.getProperty("sketchCarbonVisibility", "inChain"));
        printer.setLonePairsVisible( MolPanel.isTrue(properties.getProperty("lonePairsVisible", "false" )));
        printer.setAtomPropertiesVisible(MolPanel.isTrue(properties.getProperty("atomPropertiesVisible", "true")));
        printer.setLonePairsAutoCalculated(MolPanel.isTrue(properties.getProperty("lonePairsAutoCalc", "true")));
        printer.setPeptideDisplay(properties.getProperty("peptideDisplayType", "3-letter"));
        printer.setLigandOrderVisibility(properties.getProperty("sketchLigandOrderVisibility", "showOnlyWithDefinition"));
        printer.setStickThickness(Double.parseDouble(properties.getProperty("stickThickness", "0.1")));
        printer.setAtomNumberingType(Integer.parseInt(properties.getProperty("atomNumberingType", "0")));
        printer.setAtomMappingVisible(MolPanel.isTrue(properties.getProperty("atomMappingVisible", "false")));
        printer.setRgroupsVisible(MolPanel.isTrue(properties.getProperty("rgroupsVisible", "true")));
        printer.setImplicitH(properties.getProperty("sketchImplicitH", "heteroterm"));
        printer.setAtomSize(Double.parseDouble(properties.getProperty("atomsize", "0.4")));
        printer.setWireThickness(Double.parseDouble(properties.getProperty("wireThickness", "0.064")));
        printer.setBallRadius(Double.parseDouble(properties.getProperty("ballRadius", "0.5")));
        printer.setLonePairAsLine(MolPanel.isTrue(properties.getProperty("lonePairsAsLine", "false")));
        printer.setAbsoluteLabelsVisible(MolPanel.isTrue(properties.getProperty("absLabelVisible", "false")));
        printer.setBondSpacing(Double.parseDouble(properties.getProperty("bondSpacing", "0.18")));
        int opts = printer.getDispopts();
        // Bit 1024 is ORed into the current display options unless noAtomSymbols3D is true. The
        // bit is never cleared here, so if it is already set on the printer, it stays set.
        int atomLabelsIn3D = MolPanel.isTrue(properties.getProperty("noAtomSymbols3D", "false")) ? 0 : 1024;
        printer.setDispopts(opts|atomLabelsIn3D);
        printer.setEZLabelsVisible(MolPanel.isTrue(properties.getProperty("EZVisible", "false")));
        printer.setChargeWithCircle(MolPanel.isTrue(properties.getProperty("chargeWithCircle", "false")));
        printer.setCoordinateBondStyle(properties.getProperty("coordinateBondStyle", "arrow"));
        printer.setCoordinateBondStyleAtMulticenter(properties.getProperty("coordinateBondStyleAtMulticenter", "hashed"));
        printer.setBoldBondWidth(Double.parseDouble(properties.getProperty("boldBondWidth", "5.0")));

    }


    /**
     * IcePDF based implementation for PDF Import
     */
    private static class IcePdfExchange extends org.icepdf.core.pobjects.Document {

        static Molecule getMolecule(InputStream pdfStream) {
            Document pdfDoc = new Document();
            try {
                pdfDoc.setInputStream(pdfStream, "");
                // The molecule is read from the PDF Info subject, where export writes it, and
                // converted to bytes in the platform default charset.
                byte[] metaData = pdfDoc.getInfo().getSubject().getBytes();
                Molecule mol = MolImporter.importMol(metaData);
                return mol;
            } catch (PDFException | PDFSecurityException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Freehep based implementation for PDF Export
     */
    private static class FreehepExchange {

        public byte[] export(Molecule mol, Properties properties) {
            int width, height;
            String colorScheme = "cpk";
            try {
                // If width or height is missing or not a number, both become 100 and the colour
                // scheme stays cpk, because the parse failure skips the remaining assignments. For
                // example, width 300 with no height gives a 100 by 100 page.
                width = Integer.parseInt(properties.getProperty("width"));
                height = Integer.parseInt(properties.getProperty("height"));
                colorScheme = properties.getProperty("sketchColorScheme", "cpk");
            } catch (NumberFormatException nE) {
                width = 100;
                height = 100;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                PDFGraphics2D graphics = new PDFGraphics2D(stream, new Dimension(width, height));
                UserProperties pdfProps = new UserProperties();
                // The page is the custom width by height, with 5-unit margins on every side.
                pdfProps.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
                pdfProps.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, new Dimension(width, height));
                pdfProps.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(5, 5, 5, 5));
                // the MRV source is stored in the PDF subject so it can be imported again
                String mrvSource = new String(MolExporter.exportToBinFormat(mol, "MRV"));
                pdfProps.setProperty(PDFGraphics2D.SUBJECT, mrvSource);

                // Properties are applied before startExport so they are in place when the document
                // starts.
                graphics.setProperties(pdfProps);
                MolPrinter printer = new MolPrinter(mol);
                PDFExchange.initPrinter(properties, printer);
                // The scale comes from maxScale for the same width by height rectangle that paint
                // uses below.
                printer.setScale(printer.maxScale(new Rectangle(width, height)));
                printer.setColorScheme(colorScheme);
                // The order matters: startExport opens the document, paint draws the molecule,
                // endExport finishes it and closeStream completes the output. Only after these
                // steps does stream hold the whole PDF.
                graphics.startExport();
                printer.paint(graphics, new Rectangle(width, height));
                graphics.endExport();
                graphics.closeStream();

            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }

            return stream.toByteArray();
        }
    }


}
