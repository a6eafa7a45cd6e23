/*
 * Builds the "3D options" preferences tab. It has two text fields for stick diameter and ball
 * radius, a fog slider, and five radio buttons, each tied to one 3D cleaning option string.
 * createAndInitializeComponent must run before any handle* callback, because it stores the
 * settings and creates every widget those callbacks read. The inner focus listener validates what
 * is typed and keeps the last accepted numbers in the *Val fields. OK pushes those cached numbers,
 * the slider value and the chosen option string to the MolPanel. Cancel and Restore Defaults
 * reload all widgets from the settings' property sets.
 */
package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class Options3DPanel extends AbstractConfigurationPanel
{
    /**
     * Preferred size for the fog slider, 300 by 50 pixels, so it stays wide enough for its four
     * text labels.
     */
    private static final Dimension SLIDER_PREFERRED_DIMENSION = new Dimension(300, 50);
    private static final ResourceBundle RESOURCES;
    
    /**
     * The bundle is loaded once per class; if the lookup throws MissingResourceException, a
     * message is printed and RESOURCES stays null.
     */
    static
    {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Options3DPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = rc;
    }
    
    private final MolPanel molPanel;    
    private UserSettings settings;
    
    private JSlider fogSlider;
    
    
    /**
     * Last accepted stick thickness. Only the focus listener (for positive input) and
     * setGUIStateFrom change it, and OK sends this value rather than the raw field text.
     */
    private double threedimStickwVal;
    private JTextField threedimStickwTF;
 
    /**
     * Last accepted ball radius, kept under the same rules as threedimStickwVal.
     */
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;
    
    
    /**
     * These five buttons sit in one ButtonGroup. Each matches exactly one string in
     * set3dCleanButtonsFromString and set3DCleaningMethodOption, so both methods must change
     * together.
     */
    private JRadioButton clean3DFineBuildRB;
    private JRadioButton clean3DFineWithHRB;
    private JRadioButton clean3DFastBuildRB;
    private JRadioButton clean3DBuildOrOptimizeRB;
    private JRadioButton clean3DGradientOptimizeRB;

    public Options3DPanel(MolPanel pMolPanel)
    {
        this.molPanel = pMolPanel;
    }

    
    public int getOrder()
    {
        return 0;
    }

    /**
     * Used both as the panel component's name and as the resource key for its visible tab title.
     */
    public String getName()
    {
        return "3DOptions";
    }
    
    public String getVisibleName()
    {
        return RESOURCES.getString(getName());
    }

    /**
     * settings is assigned before create3DCleaningPanel because addDisplayDrawSettings reads the
     * initial stick and radius values from it.
     */
    public JComponent createAndInitializeComponent(final UserSettings pSettings, final Map<Integer, DelegatingAction> pUiActions)
    {
        registerActionHandlers(pUiActions);
        this.settings = pSettings;
        return create3DCleaningPanel();
    }


    private JPanel create3DCleaningPanel()
    {
        JPanel panel = new JPanel();
        panel.setName(getName());
        panel.setBorder(Borders.TABBED_DIALOG);
        // Seven columns and twenty rows, with content on the odd rows and 3dlu gaps on the even
        // rows (row 7 is a fixed 30px spacer). Labels sit in column 1, text fields in column 3,
        // and fog controls in column 5 onward. The cleaning options start at row 9.
        panel.setLayout(new FormLayout("left:default, default, pref, 30px, fill:pref:grow, left:pref, fill:default:grow", "pref, 3dlu, pref, 3dlu, pref, 3dlu, 30px, 3dlu, pref, 3dlu, pref, 3dlu, " +
                        "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu"));        

        addDisplayDrawSettings(panel);
        addDepthCueSlider(panel);
        add3DCleaningSettings(panel);
        return panel;
    }


    private void addDisplayDrawSettings(JPanel panel)
    {
        // One listener serves both text fields, and the panel is handed over as the parent for its
        // error dialog.
        Options3DFocusListener listener = new Options3DFocusListener(panel);
        JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.DrawSettings"));
        panel.add(title, "1, 1, 7, 1, left, center");
        
        threedimStickwVal = settings.getStickThickness();
        threedimRadiusVal = settings.getBallRadius();

        JLabel label4 = new JLabel(RESOURCES.getString("Display.stickDiameter") + ":");
        panel.add(label4, "1, 3");
        threedimStickwTF = new JTextField(5);
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(listener);
        panel.add(threedimStickwTF, "3, 3");
        
        JLabel label5 = new JLabel(RESOURCES.getString("Display.ballRadius") + ":");
        panel.add(label5, "1, 5");
        threedimRadiusTF = new JTextField(5);
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(listener);
        panel.add(threedimRadiusTF, "3, 5");
    }

    private void addDepthCueSlider(JPanel panel)
    {
        JComponent fogTitle = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.FogSlider") + ": ");
        panel.add(fogTitle, "5, 3");
        fogTitle.setEnabled(true);

        // The starting value comes from molPanel's user settings, not from this.settings. The
        // range is 0 to 100, with a tick every 10.
        fogSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, molPanel.getUserSettings().getFogFactor());
        // The constraint means column 5, row 5, spanning 3 columns and 5 rows (columns 5–7, rows
        // 5–9), centered horizontally and aligned to the top.
        panel.add(fogSlider, "5, 5, 3, 5, center, top");
        fogSlider.setMajorTickSpacing(10);
        fogSlider.setPaintTicks(true);
        fogSlider.setPreferredSize(SLIDER_PREFERRED_DIMENSION);
        Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
        labelTable.put(0, new JLabel(RESOURCES.getString("Display.FogNoFog")));
        labelTable.put(33, new JLabel(RESOURCES.getString("Display.FogWeak")));
        labelTable.put(66, new JLabel(RESOURCES.getString("Display.FogMedium")));
        labelTable.put(100, new JLabel(RESOURCES.getString("Display.FogStrong")));
        fogSlider.setLabelTable(labelTable);
        fogSlider.setPaintLabels(true);
    }

    private void add3DCleaningSettings(JPanel panel)
    {
        final CellConstraints cc = new CellConstraints();
        // Each button goes two rows below the one before, skipping the gap rows, so the title
        // lands on row 9 and the buttons on rows 11, 13, 15, 17 and 19.
        final int base = 9;
        final int column = 1;

        JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("3DcleaningMethodLabel"));
        panel.add(title, cc.xy(column, base));

        clean3DFineBuildRB = new JRadioButton(RESOURCES.getString("3DcleaningMethod.fineBuild"));
        panel.add(clean3DFineBuildRB, cc.xy(column, base + 2));
        
        clean3DFineWithHRB = new JRadioButton(RESOURCES.getString("3DcleaningMethod.fineWithHydrogenize"));
        panel.add(clean3DFineWithHRB, cc.xy(column, base + 4));
        
        clean3DFastBuildRB = new JRadioButton(RESOURCES.getString("3DcleaningMethod.fastBuild"));
        panel.add(clean3DFastBuildRB, cc.xy(column, base + 6));
        
        clean3DBuildOrOptimizeRB = new JRadioButton(RESOURCES.getString("3DcleaningMethod.buildOrOptimize"));
        panel.add(clean3DBuildOrOptimizeRB, cc.xy(column, base + 8));
        
        clean3DGradientOptimizeRB = new JRadioButton(RESOURCES.getString("3DcleaningMethod.gradientOptimize"));
        panel.add(clean3DGradientOptimizeRB, cc.xy(column, base + 10));
        
        // The current option string from the MolPanel preselects a button before grouping; a
        // string that matches none leaves all five unselected.
        String cv = molPanel.getClean3dOpts();
        
        set3dCleanButtonsFromString(cv);

        // Once grouped, selecting one button clears the others.
        ButtonGroup group = new ButtonGroup();
        group.add(clean3DFineBuildRB);
        group.add(clean3DFineWithHRB);
        group.add(clean3DFastBuildRB);
        group.add(clean3DBuildOrOptimizeRB);
        group.add(clean3DGradientOptimizeRB);
    }

    /**
     * Matching ignores case, so "s{FINE}" selects the fine-build button. A null or unknown string
     * matches nothing and leaves the current selection unchanged.
     */
    private void set3dCleanButtonsFromString(String cv)
    {
        if ("S{fine}".equalsIgnoreCase(cv))
        {
            clean3DFineBuildRB.setSelected(true);
        }
        else if ("S{fine}[prehydrogenize]".equalsIgnoreCase(cv))
        {
            clean3DFineWithHRB.setSelected(true);
        }
        else if ("S{fast}".equalsIgnoreCase(cv))
        {
            clean3DFastBuildRB.setSelected(true);
        }
        else if ("c31o1S{fine}".equalsIgnoreCase(cv))
        {
            clean3DBuildOrOptimizeRB.setSelected(true);
        }
        else if ("c2o1".equalsIgnoreCase(cv))
        {
            clean3DGradientOptimizeRB.setSelected(true);
        }
    }

    @Override
    protected void handleRestoreDefaultsAction()
    {
        super.handleRestoreDefaultsAction();
        // Reloads every widget and cached value from the settings' "default" property set.
        setGUIStateFrom(settings.asProperties("default"));
    }

    @Override
    protected void handleCancelAction()
    {
        super.handleCancelAction();
        // Throws away unsaved edits by reloading the widgets and cached values from the settings'
        // "all" property set.
        setGUIStateFrom(settings.asProperties("all"));
    }

    /**
     * The properties must hold numeric strings under stickThickness, ballRadius and fogFactor;
     * otherwise the parse calls throw. Both the cached values and the field texts are reset, so
     * they agree again.
     */
    private void setGUIStateFrom(Properties properties)
    {
        threedimStickwVal = Double.parseDouble(properties.getProperty("stickThickness"));
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));

        threedimRadiusVal = Double.parseDouble(properties.getProperty("ballRadius"));
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));

        fogSlider.setValue(Integer.parseInt(properties.getProperty("fogFactor")));
        set3dCleanButtonsFromString(properties.getProperty("clean3dOpts"));
    }
    
    @Override
    protected void handleOkAction()
    {
        // Uses the cached *Val fields, which hold only values the focus listener accepted, plus
        // the slider and the option string.
        super.handleOkAction();
        set3DCleaningMethodOption();
        molPanel.setStickThickness(threedimStickwVal);
        molPanel.setBallRadius(threedimRadiusVal);
        molPanel.setFogFactor(fogSlider.getValue());
    }

    /**
     * Turns the selected button back into its option string. If no button is selected, v stays
     * null and null is passed to the MolPanel.
     */
    private void set3DCleaningMethodOption()
    {
        String v = null;
        if (clean3DFineBuildRB.isSelected())
        {
            v = "S{fine}";
        }
        else if (clean3DFineWithHRB.isSelected())
        {
            v = "S{fine}[prehydrogenize]";
        }
        else if (clean3DFastBuildRB.isSelected())
        {
            v = "S{fast}";
        }
        else if (clean3DBuildOrOptimizeRB.isSelected())
        {
            v = "c31o1S{fine}";
        }
        else if (clean3DGradientOptimizeRB.isSelected())
        {
            v = "c2o1";
        }
        molPanel.setClean3dOpts(v);
    }
    
    /**
     * Focus listener for 3D preferences.
     * 
     */
    private class Options3DFocusListener implements FocusListener
    {

        JComponent panel;

        public Options3DFocusListener(JComponent parent)
        {
            panel = parent;
        }

        public void focusGained(FocusEvent ev)
        {
        }

        /**
         * Unparseable text leaves x at -1, so it falls into the reject branch. For example, "1" is
         * accepted and rewritten as "1.0", while "abc", "0" or "-2" restore the previous cached
         * value and show an error.
         */
        public void focusLost(FocusEvent ev)
        {
            Object src = ev.getSource();
            if (src instanceof JTextField)
            {
                JTextField t = (JTextField) src;
                double x = -1;
                try
                {
                    x = Double.valueOf(t.getText()).doubleValue();
                }
                catch (NumberFormatException e)
                {
                }

                // Only the two size fields are validated; any other JTextField that used this
                // listener would be ignored.
                if (t == threedimStickwTF || t == threedimRadiusTF)
                {
                    if (x > 0)
                    { // datas look ok
                        if (t == threedimStickwTF)
                        {
                            threedimStickwVal = x;
                            threedimStickwTF.setText(String.valueOf(x));
                        }
                        else if (t == threedimRadiusTF)
                        {
                            threedimRadiusVal = x;
                            threedimRadiusTF.setText(String.valueOf(x));
                        }
                    }
                    else
                    { // datas look wrong
                        if (t == threedimStickwTF)
                        {
                            x = threedimStickwVal;
                            threedimStickwTF.setText(String.valueOf(x));
                        }
                        else if (t == threedimRadiusTF)
                        {
                            x = threedimRadiusVal;
                            threedimRadiusTF.setText(String.valueOf(x));
                        }
                        // The field already shows the restored value when this modal error dialog
                        // opens over the panel.
                        JOptionPane.showMessageDialog(panel, "Positive number expected.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }
}
