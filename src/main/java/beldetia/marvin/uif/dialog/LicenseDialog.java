/*
 * Shows a warning window for a missing license, made of an HTML message and a button that opens
 * the license manager, with a close-only button bar. It overrides the content and button-bar hooks
 * of AbstractDialog: createInfoPanel builds the content from getFormattedMessage, and activated
 * links in the text open through NetUtil.
 */
package beldetia.marvin.uif.dialog;

import beldetia.license.LicenseManager;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.sketch.swing.actions.help.HelpActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.util.NetUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * Warning dialog to show no license is available.
 */
@PublicAPI
@SuppressWarnings("serial")
public class LicenseDialog extends AbstractDialog {
    
    /**
     * Applied as the preferred size in the constructor: 430 by 350 pixels.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(430, 350);
    private static final String TEXT_NO_LICENSE = LicenseManager.getLicenseExceptionMessage();
    private static final String TEXT_LINK = "This link &raquo;";
    /**
     * Shared bundle that supplies the label text of the license button through LicenseAction.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = CommonActions.getResourceBundle();

    /**
     * Constructor.
     * @param owner owner window
     */
    public LicenseDialog(Window owner) {
        // The title is fixed English text rather than an entry in a resource bundle.
        super(owner, "License warning", true);
        setPreferredSize(DEFAULT_SIZE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildButtonBar() {
        return super.buildCloseButtonBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildContentPanel() {
        return createInfoPanel();
    }
    
    private JPanel createInfoPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        
        final JTextPane message = new JTextPane();
        // The content type must be set before setText so that the markup from getFormattedMessage
        // is rendered as HTML and not shown as literal tags.
        message.setContentType("text/html");
        message.setText(getFormattedMessage());
        message.setBackground(UIManager.getColor("JPanel"));
        message.setBorder(BorderFactory.createEmptyBorder(10, 35, 0, 35));
        // Swing's HTML text components fire hyperlink events only when they are not editable, so
        // this is what lets the listener below receive clicks.
        message.setEditable(false);
        message.addHyperlinkListener(ev -> {
            // Hover events (ENTERED and EXITED) also reach this listener, so only ACTIVATED, a
            // click, opens the link.
            if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                NetUtil.openURL(ev.getURL().toString());
            }
        });
        
        panel.add(message);
        JButton addLicense = new JButton(new LicenseAction());
        
        // A plain JPanel uses FlowLayout, so wrapping the button keeps it at its preferred size
        // instead of letting the vertical BoxLayout of the outer panel stretch it.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addLicense);
        addLicense.setToolTipText("Click here to install licenses.");
        
        panel.add(buttonPanel, BorderLayout.WEST);
        
        return panel;
    }

    /**
     * Builds fixed HTML: an orange heading and two paragraphs with inline styles, the first
     * carrying the only link, which the listener in createInfoPanel opens.
     */
    private String getFormattedMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("<h1 style=\"font-family: arial, serif; color: #CC4600; text-align: left; font-size: 16px;\">");
        sb.append("Oops! You don't seem to have a valid license...");
        sb.append("</h1>");

        sb.append("<p style=\"font-family: arial, serif; font-size: 13px; text-align: left;\">");
        sb.append("For information on how to proceed please ");
        sb.append("<a href=\"https://www.vendor.example/download\"> visit our website.</a> ");
        sb.append("</p>");

        sb.append("<p style=\"font-family: arial, serif; font-size: 13px; text-align: left;\">");
        sb.append("If you have a valid license, check that it is installed in the License Manager.");
        sb.append("</p>");

        return sb.toString();
    }

    private String _getFormattedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h1 style=\"color: #CC4600; text-align: center; font-size: 16px;\">");
        
        String[] messageChunks = TEXT_NO_LICENSE.split("\\s+");
          
        boolean firstSentence = true;
        for (String chunk : messageChunks) {
            if (chunk.matches("^http:\\/\\/.*")) {
                sb.append("<a href=\"").append(chunk).append("\"> ").append(TEXT_LINK).append("</a> ");
            } else if (chunk.matches(".*[\\.!\\?]$") && firstSentence) {
                sb.append(chunk).append("</h1><p style=\"font-size: 12px; text-align: left;\"> ");
                firstSentence = false;
            } else {
                sb.append(chunk).append(" ");
            }
            
        }
        sb.replace(sb.length() - 2, sb.length() - 1, "");
        sb.append("</p>");
        return sb.toString();
    }

    private static class LicenseAction extends MAction {
                
        /**
         * The command comes from HelpActions.LICENCES and the label is looked up in the shared
         * bundle by that entry's label key; if the key is missing, getString throws
         * MissingResourceException when the button is built.
         */
        public LicenseAction() {
            super(HelpActions.LICENCES.getCommand(), RESOURCE_BUNDLE.getString(HelpActions.LICENCES.getLabelKey()));          
        }
        
        @Override
        protected void doAction(ActionEvent ev) {
            JDialog dlg = LicenseManagerGUI.createDialog(new JFrame());
            // Modality must be set before the dialog is shown; with APPLICATION_MODAL,
            // setVisible(true) blocks until the license manager closes and blocks input to the
            // application's other windows.
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
        }        
    }
}
