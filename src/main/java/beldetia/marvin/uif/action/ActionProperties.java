package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.bean.Observable;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The presentation properties of an action (a "face"): the values of the standard
 * {@link javax.swing.Action} keys as bound bean properties, plus a name pattern and a help ID.
 */
public interface ActionProperties extends Observable {

    /**
     * The key stroke stored under Action.ACCELERATOR_KEY.
     */
    public KeyStroke getAccelerator();

    public void setAccelerator(KeyStroke accelerator);

    /**
     * Index of the character underlined in the name; null when unset.
     */
    public Integer getDisplayedMnemonicIndex();

    public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex);

    /**
     * The icon stored under Action.LARGE_ICON_KEY, used by buttons.
     */
    public Icon getLargeIcon();

    public void setLargeIcon(Icon largeIcon);

    public String getLongDescription();

    public void setLongDescription(String longDescription);

    /**
     * A key code as in KeyEvent; null when unset.
     */
    public Integer getMnemonicKey();

    public void setMnemonicKey(Integer mnemonicKey);

    public String getName();

    public void setName(String name);

    public String getShortDescription();

    public void setShortDescription(String shortDescription);

    public Icon getSmallIcon();

    public void setSmallIcon(Icon smallIcon);

    /**
     * @return a name with <code>${key}</code> placeholders that are filled from the action values
     */
    public String getNamePattern();

    public void setNamePattern(String namePattern);

    public String getHelpID();

    public void setHelpID(String helpID);
}
