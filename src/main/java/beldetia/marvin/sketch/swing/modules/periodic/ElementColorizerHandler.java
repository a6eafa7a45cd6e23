package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/**
 * Colorizes periodic table legend labels and element colors according to the selected mode.
 *
 */
public class ElementColorizerHandler {
    public static final int CPK_MODE = 0,
                            BLOCK_MODE = 1,
                            AGGREGATION_MODE = 2,
                            METAL_MODE = 3;
      
    /**
     * Holds the colour scheme chosen by the last colorize call; getForegroundColor and
     * getBackgroundColor depend on colorize having run at least once.
     */
    private ElementColorSet colorset;

    /**
     * Colorizes labels.
     *
     * @param labels a <code>Vector<JLabel></code> object containing JLabels which have to be colorized
     * @param mode ColorizerHandler mode
     *@see  java.util.Vector
     */
    public void colorize(Vector<JLabel> labels, int mode) {
        // Any unknown mode value falls back to the default scheme, which gives black text, a
        // transparent background and empty legend labels.
        switch(mode) {
            case CPK_MODE:
                colorset = new CPKColorizer();
                break;
            case BLOCK_MODE:
                colorset = new BlockColorizer();
                break;
            case AGGREGATION_MODE:
                colorset = new AggregationColorizer();
                break;
            case METAL_MODE:
                colorset = new MetalColorizer();
                break;
            default:
                colorset = new DefaultElementColorizer();
                break;
        }
        colorset.colorizeLabels(labels);
    }

    public Color getForegroundColor(int atno) {
        return colorset.getForegroundColor(atno);
    }

    public Color getBackgroundColor(int atno) {
        return colorset.getBackgroundColor(atno);
    }

    interface ElementColorSet {
        Color getForegroundColor(int atno);
        Color getBackgroundColor(int atno);
        /**
         * Colorize labels.
         *
         * @param labels a <code>Vector<JLabel></code> object containing JLabels which have to be colorized
         * @see javax.swing.JLabel
         * @see java.util.Vector
         */
        public void colorizeLabels(Vector<JLabel> labels);
        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public  void colorizeLabel(JLabel label, int i);
        /**
         * Empty only one label.
         *
         * @param label JLabel which have to be colorized
         * @see javax.swing.JLabel
         */
        public void emptyLabel(JLabel label);
        /**
         * Sets border.
         *
         * @param label JLabel which have to be colorized
         * @see javax.swing.JLabel
         */
        public void setBorder(JLabel label);
    }

    class DefaultElementColorizer implements ElementColorSet{
        /*
        * Colors for scheme of Periodic Table
        */
        int alpha=45;
        /**
         * Every colour except black uses alpha 45, so the backgrounds stay pale and the symbol
         * text stays readable.
         */
        Color blue = new Color(0, 159, 200, alpha);
        Color orange = new Color(255, 126, 0, alpha);
        Color yellow = new Color(255,190, 0, alpha);
        Color green = new Color(0, 164, 59, alpha);
        Color red = new Color(190,0,0, alpha);
        Color white= new Color(255,255,255, alpha);
        Color black= new Color(0,0,0, 255);

        /**
         * Gets foreground color.
         *
         * @param atno element number
         * @return Color of foreground
         * @see Color, PeriodicSystem
         */
        public Color getForegroundColor(int atno) {
            return black;
        }

        /**
         * Gets background color.
         *
         * @param atno element number
         * @return Color of background
         * @see Color, PeriodicSystem
         */
        public Color getBackgroundColor(int atno) {
            // A fully transparent background leaves only the loaded background image visible
            // behind the symbol.
            return new Color(255, 255, 255, 0);
        }

        /**
         * Colorize labels.
         *
         * @param labels a <code>Vector<JLabel></code> object containing JLabels which have to be colorized
         * @see javax.swing.JLabel
         * @see java.util.Vector
         */
        public void colorizeLabels(Vector<JLabel> labels) {
            // The legend label index selects the legend entry, so the order of the labels decides
            // which text each one gets.
            for (int i=0; i < labels.size(); i++) {
                JLabel label = labels.get(i);
                colorizeLabel(label, i);
            }
        }

        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public void colorizeLabel(JLabel label, int i) {
            emptyLabel(label);
        }

        /**
         * Empty only one label.
         *
         * @param label JLabel which have to be colorized
         * @see javax.swing.JLabel
         */
        public void emptyLabel(JLabel label){
            label.setBackground(UIManager.getColor("Label.background"));
            label.setBorder(null);
            label.setText(null);
        }

        /**
         * Sets border.
         *
         * @param label JLabel which have to be colorized
         * @see javax.swing.JLabel
         */
        public void setBorder(JLabel label) {
            label.setBorder(LineBorder.createGrayLineBorder());
        }
    }

    /**
     * Colours the symbol with its CPK atom colour; the legend shows only "None" in its first
     * label.
     */
    class CPKColorizer extends DefaultElementColorizer {
        private static final String NONE = "None";

        /**
         * Gets foreground color.
         *
         * @param atno element number
         * @return Color of foreground
         * @see Color, PeriodicSystem
         */
        public Color getForegroundColor(int atno) {
            return ColorCollection.getColor(atno, false);
        }

        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public void colorizeLabel(JLabel label, int i) {
            setBorder(label);
            switch(i){
                // CPK_MODE is used here as the label index 0, not as a mode.
                case CPK_MODE :
                    label.setText(NONE);
                    // A null background makes the label inherit its parent's background colour.
                    label.setBackground(null);
                    break;
                default:
                    emptyLabel(label);
                    break;
            }
        }
    }

    class BlockColorizer extends DefaultElementColorizer {
        private static final String S_BLOCK = "s Block";
        private static final String P_BLOCK = "p Block";
        private static final String D_BLOCK = "d Block";
        private static final String F_BLOCK = "f Block";

        /**
         * Gets background color.
         *
         * @param atno element number
         * @return Color of background
         * @see Color, PeriodicSystem
         */
        public Color getBackgroundColor(int atno) {
            // Block comes from grid position: rows above 7 are the separated f-block rows, columns
            // 1 to 2 (and rows 0 to 1) are treated as s, columns 3 to 12 as d, and the rest as p.
            int c=PeriodicSystemPanel.getColumn(atno);
            int row = PeriodicSystemPanel.getRow(atno);
            Color color;
            if (row < 2) {
                color = blue;
            } else if (row > 7) {
                color = red;
            } else if (c < 3) {
                color = blue;
            } else if(c < 13) {
                color = yellow;
            } else {
                color = green;
            }
            // Alpha grows with the row in the main table; for example row 4 gives 4 * 10 + 35 =
            // 75, and the f-block rows keep the base 45.
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), row <= 7 ? (row * 10 + 35) : 45);
        }

        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public void colorizeLabel(JLabel label, int i) {
            setBorder(label);
            switch(i){
                case 0:
                    label.setText(S_BLOCK);
                    label.setBackground(blue);
                    break;
                case 1:
                    label.setText(P_BLOCK);
                    label.setBackground(green);
                    break;
                case 2:
                    label.setText(D_BLOCK);
                    label.setBackground(yellow);
                    break;
                case 3:
                    label.setText(F_BLOCK);
                    label.setBackground(red);
                    break;
                default:
                    super.emptyLabel(label);
                    break;
            }
        }
    }

    class AggregationColorizer extends DefaultElementColorizer {
        public static final int GAS = 0,
                                LIQUID = 1,
                                SOLID = 2;
        private static final String GAS_TEXT = "Gas";
        private static final String LIQUID_TEXT = "Liquid";
        private static final String SOLID_TEXT = "Solid";

        /**
         * Gets background color.
         *
         * @param atno element number
         * @return Color of background
         * @see Color, PeriodicSystem
         */
        public Color getBackgroundColor(int atno) {
            Color color;
            int row = PeriodicSystemPanel.getRow(atno);
            // Hydrogen, nitrogen, oxygen, fluorine, chlorine and column 18 count as gases; bromine
            // and mercury count as liquids; everything else counts as solid.
            if (atno == 1 || atno == 7 || atno == 8 || atno == 9 || atno == 17) {
                // Gas
                color = yellow;
            } else if (PeriodicSystemPanel.getColumn(atno) == 18) {
                color = yellow;
            } else if (atno == 35 || atno == 80) {
                color = red;
            } else {
                color = green;
            }
            // Uses the same row-based alpha as the block scheme so the two modes have matching
            // shading.
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), row <= 7 ? (row * 10 + 35) : 45);
        }

        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public void colorizeLabel(JLabel label, int i) {
            setBorder(label);
            switch(i){
                case GAS:
                    label.setText(GAS_TEXT);
                    label.setBackground(yellow);
                    break;
                case LIQUID:
                    label.setText(LIQUID_TEXT);
                    label.setBackground(red);
                    break;
                case SOLID:
                    label.setText(SOLID_TEXT);
                    label.setBackground(green);
                    break;
                default:
                    super.emptyLabel(label);
                    break;
            }
        }
    }

    class MetalColorizer extends DefaultElementColorizer {
        private static final String ALKALI_METAL = "Alkali metal";
        private static final String ALKALINE_EARTH_METAL = "Alkaline earth metal";
        private static final String OTHER_METAL = "Other metal";
        private static final String METALLOID = "Metalloid";
        private static final String TRANSITION_METAL = "Transition metal";
        private static final String NONMETAL = "Nonmetal";
        /**
         * Gets background color.
         *
         * @param atno element number
         * @return Color of background
         * @see Color, PeriodicSystem
         */
        public Color getBackgroundColor(int atno) {
            // Order matters: the more specific groups are tested before isMetal, which would
            // otherwise also catch alkali, alkaline earth and transition metals.
            if(PeriodicSystem.isAlkaliMetal(atno)) {
                return white;
            } else if(PeriodicSystem.isAlkalineEarthMetal(atno)) {
                return blue;
            } else if(PeriodicSystem.isMetalloid(atno)) {
                return red;
            } else if(PeriodicSystem.isTransitionMetal(atno)){
                return orange;
            } else if(PeriodicSystem.isMetal(atno)){
                return green;
            } else return yellow;
        }

        /**
         * Colorizes one label.
         *
         * @param label JLabel which have to be colorized
         * @param i index of label
         * @see javax.swing.JLabel
         */
        public void colorizeLabel(JLabel label, int i) {
            setBorder(label);
           switch(i){
                // Legend order must match the legend text and colours: the background colours at
                // indices 0 to 5 line up with the branches of getBackgroundColor.
                case 0:
                    label.setText(ALKALI_METAL);
                    label.setBackground(white);
                    break;
                case 1:
                    label.setText(ALKALINE_EARTH_METAL);
                    label.setBackground(blue);
                    break;
                case 2:
                    label.setText(METALLOID);
                    label.setBackground(red);
                    break;
                case 3:
                    label.setText(TRANSITION_METAL);
                    label.setBackground(orange);
                    break;
                case 4:
                    label.setText(OTHER_METAL);
                    label.setBackground(green);
                    break;
                case 5:
                    label.setText(NONMETAL);
                    label.setBackground(yellow);
                    break;
                default:
                    super.emptyLabel(label);
                    break;
            }
        }
    }
}
