/*
 * Reuses FontAttrPanel's font, color and alignment controls to edit a TextStyle, discarding the
 * superclass layout for two rows: font family, style and size, then color and both alignments.
 * setTextStyle pushes a style into the controls, and getTextStyle builds a new TextStyle from what
 * is selected.
 */
package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class TextStylePreferencesPanel extends FontAttrPanel
{

    private static final int OPTIONS = 10;

    public TextStylePreferencesPanel( TextStyle textStyle, UserSettings userSettings )
    {
        // The superclass starts with fixed values, and setTextStyle then replaces family, size,
        // style, color and both alignments.
        super( null, OPTIONS, "SansSerif", 0, 10.0, Color.BLACK, 0, 0, null, userSettings );
        setTextStyle( textStyle );
        // Clears the superclass arrangement so its components can be placed again in the rows
        // below.
        removeAll();

        final JComponent[] comps = fontFamilySizeComps.getJComponents();
        fontFamilySizeComps.setSizeLabel( "Size:" );
        final Box row1 = createRow();
        add( row1, createLabel( comps[FontFamilySizeComponents.FONT_FAMILY_LABEL] ) );
        add( row1, comps[FontFamilySizeComponents.FONT_FAMILY_COMBO] );
        add( row1, createLabel( fontStyleLabel ) );
        add( row1, fontStyleCombo );
        add( row1, createLabel( comps[FontFamilySizeComponents.FONT_SIZE_LABEL] ) );
        add( row1, comps[FontFamilySizeComponents.FONT_SIZE_COMBO] );
        // Glue takes up spare width, so the row's items stay packed to the left.
        row1.add( Box.createHorizontalGlue() );

        final Box row2 = createRow();
        add( row2, createLabel( textColorLabel ) );
        add( row2, textColorButton );
        add( row2, createLabel( alignLabel ) );
        add( row2, halignCombo );
        add( row2, valignCombo );
        row2.add( Box.createGlue() );

        // PAGE_AXIS stacks struts, rows and glue top to bottom; the final glue keeps both rows at
        // the top.
        this.setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );
        add( Box.createVerticalStrut( 10 ) );
        add( row1 );
        add( Box.createVerticalStrut( 10 ) );
        add( row2 );
        add( Box.createVerticalGlue() );

    }

    private static Box createRow()
    {
        Box box = Box.createHorizontalBox();
        // The 600 by 20 maximum stops BoxLayout from stretching each row over the panel's full
        // height.
        box.setMaximumSize( new Dimension( 600, 20 ) );
        return box;
    }

    private static void add( Box box, JComponent comp )
    {
        box.add( comp );
        // Each component, the last one included, is followed by a 5 pixel gap.
        box.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
    }

    /**
     * The cast throws ClassCastException for any non-label; the copy keeps only the text and the
     * labelFor target, not icon, font or mnemonic.
     */
    private static JLabel createLabel( JComponent comp )
    {
        JLabel label = (JLabel) comp;
        JLabel clone = new JLabel();
        clone.setText( label.getText() );
        clone.setLabelFor( label.getLabelFor() );
        return clone;
    }

    public void setTextStyle( TextStyle style )
    {
        MFont styleFont = style.getFont();
        fontFamilySizeComps.setSelectedFontFamily( styleFont.getFamily() );
        fontFamilySizeComps.setSelectedSize( styleFont.getSizeDouble() );
        // The font's style bits serve directly as the combo index, so combo entries must follow
        // Font's values: 0 plain, 1 bold, 2 italic, 3 both.
        fontStyleCombo.setSelectedIndex( styleFont.getStyle() );
        setTextColor( style.getFontColor() );
        halignCombo.setSelectedIndex( style.getHorizontalAlignment() );
        valignCombo.setSelectedIndex( style.getVerticalAlignment() );
    }

    public TextStyle getTextStyle()
    {
        MFont font = new MFont( getSelectedFont() );
        // The vertical alignment comes before the horizontal one here, matching the constructor's
        // parameter order.
        return new TextStyle( font, getSelectedColor(), getSelectedValign(), getSelectedHalign() );
    }
}
