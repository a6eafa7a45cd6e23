/*
 * Puts the text-style panel into the preferences dialog and links its buttons to the shared
 * repository. createAndInitializeComponent builds the panel from the current style, and the OK,
 * Restore Defaults and Cancel handlers all use that panel, so it must run first. OK stores the
 * panel's style and persists it, Restore Defaults applies the default style to both, and Cancel
 * reloads the panel from the current style.
 */
package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;

public class TextStylePreferencesDialogProvider extends AbstractConfigurationPanel
{

    private TextStylePreferencesPanel panel = null;

    @Override
    public JComponent createAndInitializeComponent( UserSettings settings,
            Map<Integer, DelegatingAction> uiActions )
    {
    	registerActionHandlers( uiActions );
    	
        final TextStyleRepository repository = TextStyleRepository.getInstance();
        panel = new TextStylePreferencesPanel( repository.getCurrentStyle(), settings );
        return panel;
    }

    @Override
    public int getOrder()
    {
        return 2;
    }

    @Override
    protected void handleOkAction()
    {
        super.handleOkAction();

        try
        {
            TextStyleRepository repository = TextStyleRepository.getInstance();
            repository.setCurrentStyle( panel.getTextStyle() );
            repository.persist();
        }
        catch (IOException e)
        {
            // The new style is already current in memory at this point; a failed save is only
            // printed.
            System.err.println( e );
        }
    }


    @Override
    protected void handleRestoreDefaultsAction()
    {
        super.handleRestoreDefaultsAction();

        final TextStyleRepository repository = TextStyleRepository.getInstance();
        final TextStyle defaultStyle = repository.getDefaultStyle();
        repository.setCurrentStyle( defaultStyle );
        panel.setTextStyle( defaultStyle );
    }

    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();
        panel.setTextStyle( TextStyleRepository.getInstance().getCurrentStyle() );
    }

}
