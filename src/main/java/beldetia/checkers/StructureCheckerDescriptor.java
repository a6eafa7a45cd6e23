package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A data class that implements {@link CheckerInfo} annotation in a way that it can be created / modified at run-time.
 */
@PublicAPI
public final class StructureCheckerDescriptor implements Cloneable {

    /**
     * Property change attribute name constant.
     */
    public static final String CUSTOM_NAME = "customName";
    /**
     * Property change attribute name constant.
     */
    public static final String FIX_MODE = "fixMode";
    /**
     * Property change attribute name constant.
     */
    public static final String FIXER_CLASS_NAME = "fixerClassName";
    /**
     * Property change attribute name constant.
     */
    public static final String EDITOR_CLASS_NAME = "editorClassName";
    /**
     * Property change attribute name constant.
     */
    public static final String NAME = "name";
    /**
     * Property change attribute name constant.
     */
    public static final String LOCAL_MENU_NAME = "localMenuName";
    /**
     * Property change attribute name constant.
     */
    public static final String NO_ERROR_MESSAGE = "noErrorMessage";
    /**
     * Property change attribute name constant.
     */
    public static final String ONE_ERROR_MESSAGE = "oneErrorMessage";
    /**
     * Property change attribute name constant.
     */
    public static final String MORE_ERROR_MESSAGE = "moreErrorMessage";
    /**
     * Property change attribute name constant.
     */
    public static final String HELP_TEXT = "helpText";
    /**
     * Property change attribute name constant.
     */
    public static final String DESCRIPTION = "description";
    /**
     * Property change attribute name constant.
     */
    public static final String ICON_PATH = "iconPath";
    /**
     * Property change attribute name constant.
     */
    public static final String SEVERITY = "severity";
    /**
     * Property change attribute name constant.
     */
    public static final String ACTIONSTRING_TOKEN = "actionStringToken";
    
    /**
     * Each instance owns its own support object with itself as event source; clone replaces it so
     * listeners registered on the original are not notified of changes made to the copy.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * The identifier of the structure checker instance.
     */
    private String checkerId;

    /**
     * The (default) name.
     */
    private String name = "Unnamed";
    /**
     * The name in the localmenu.
     */
    private String localMenuName = "Unnamed";
    /**
     * The message to show when there is no structure error.
     */
    private String noErrorMessage = "No errors";
    /**
     * The message to show when there is one structure error.
     */
    private String oneErrorMessage = "problem found";
    /**
     * The message to show when there are more than one structure errors.
     */
    private String moreErrorMessage = "problems found";
    /**
     * The tooltip.
     */
    private String helpText = "No Help available";
    /**
     * The long description which can be used in the GUI.
     */
    private String description = "No description";
    /**
     * The path to the icon for the GUI
     */
    private String iconPath = "/com/beldetia/icons/checker/checker_warning24.png";

    /**
     * The name of the custom editor class
     */
    private String editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";

    /**
     * The token used by automation to identify the error type(s)
     */
    private String[] actionStringTokens = new String[0];

    /* the following fields are configurable */
    /**
     * The custom name.
     */
    @Persistent(alias = NAME)
    private String customName = null;
    /**
     * The fix mode. Default is {@link FixMode#ASK}.
     */
    @Persistent(alias = FIX_MODE)
    private FixMode fixMode = FixMode.ASK;
    /**
     * The name of the fixer class. If not set, no automatic fix is available.
     */
    @Persistent(alias = "fixerClassName")
    private String fixerClassName = null;

    /**
     * The severity of errors raised by this structure checker. Default is {@link CheckerSeverity#WARNING}.
     */
    private CheckerSeverity severity = CheckerSeverity.WARNING;

    /* the following fields are just cached helpers */
    /**
     * The loaded icon, will be loaded when {@link StructureCheckerDescriptor#getIcon()} is called, if it is needed.
     */
    private Icon icon = null;
    /**
     * The dirty flag. Signals that the {@link #iconPath} changed and the {@link #icon} need reload.
     */
    private boolean iconIsDirty = true;

    /**
     * The constructor. It reads all information from the {@link CheckerInfo} annotation, if present. 
     * @param checkerClass the class
     * @throws IllegalArgumentException if {@code checkerClass} is {@code null}
     */
    public StructureCheckerDescriptor(Class<? extends StructureChecker> checkerClass) throws IllegalArgumentException {
        // Rejected up front so the annotation lookup below never runs on a null class.
        if (checkerClass == null) {
            throw new IllegalArgumentException("Checker class must not be null");
        }

        /* the annotation is present, configure everything from there */
        if (checkerClass.isAnnotationPresent(CheckerInfo.class)) {
            // When the annotation is absent, every field keeps its declared default, so a
            // descriptor is still usable without it.
            final CheckerInfo info = checkerClass.getAnnotation(CheckerInfo.class);
            this.name = info.name();
            this.localMenuName = info.localMenuName();
            this.noErrorMessage = info.noErrorMessage();
            this.oneErrorMessage = info.oneErrorMessage()[0];
            this.moreErrorMessage = info.moreErrorMessage()[0];
            this.helpText = info.helpText();
            this.description = info.description();
            this.iconPath = info.iconPath();
            this.severity = info.severity();
            this.editorClassName = info.editorClassName();

            // The split keeps empty tokens in the middle and drops only trailing empty ones, and
            // nothing is trimmed. "a,b" gives two tokens, "a, b" gives "a" and " b", and an empty
            // string gives a one-element array holding the empty string.
            this.actionStringTokens = info.actionStringToken().split(",");
            

            // An empty icon path in the annotation falls back to a severity-based default, so a
            // checker gets an icon without naming one; a null severity would throw here.
            if ("".equals(this.iconPath)) {
                switch (this.severity) {
                case ERROR:
                    this.iconPath = "/com/beldetia/icons/checker/checker_error24.png";
                    break;
                case WARNING:
                // Every severity other than ERROR shares the warning icon, including any added
                // later.
                default:
                    this.iconPath = "/com/beldetia/icons/checker/checker_warning24.png";
                    break;
                }
            }
        }
    }

    /**
     * Returns the identifier of the structure checker.
     * 
     * @return the id
     * @see #setIdentifier(String)
     */
    public String getIdentifier() {
        return checkerId;
    }
    
    /**
     * Sets the identifier of the structure checker.
     * 
     * @param checkerId the identifier to set
     * @see #getIdentifier()
     */
    public void setIdentifier(final String checkerId) {
        this.checkerId = checkerId;
    }

    /**
     * Gets the default name of the structure checker.
     * 
     * @return the name, never {@code null}
     * @see #setName(String)
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the default name of the structure checker.
     * 
     * @param name the new name, should NOT be {@code null}
     * @see #getName()
     */
    public void setName(String name) {
        // The old value is read before assignment so listeners receive both; PropertyChangeSupport
        // skips the event when old and new are equal and non-null.
        final String oldValue = getName();
        this.name = name;
        propertyChangeSupport.firePropertyChange(NAME, oldValue, name);
    }

    /**
     * Gets the text to show in the local menu instead of the default name.
     *
     * @return the local menu name, if {@code null}, then the name should be used
     * @see #setLocalMenuName(String)
     */
    public String getLocalMenuName() {
        return localMenuName;
    }

    /**
     * Sets the text to show in the local menu instead of the default {@link StructureCheckerDescriptor#getName()}.
     *
     * @param localMenuName the new name, can be {@code null}
     * @see #getLocalMenuName()
     */
    public void setLocalMenuName(String localMenuName) {
        // Same pattern as the other setters: capture, assign, then fire, so listeners see the new
        // value when they query the descriptor.
        final String oldValue = getLocalMenuName();
        this.localMenuName = localMenuName;
        propertyChangeSupport.firePropertyChange(LOCAL_MENU_NAME, oldValue, localMenuName);
    }

    /**
     * Gets the message shown to user when no errors are found.
     *
     * @return the message, can be {@code null}
     * @see #setNoErrorMessage(String)
     */
    public String getNoErrorMessage() {
        return noErrorMessage;
    }

    /**
     * Sets the message shown to user when no errors are found.
     *
     * @param noErrorMessage the message to set, can be {@code null}
     * @see #getNoErrorMessage()
     */
    public void setNoErrorMessage(String noErrorMessage) {
        final String oldValue = getNoErrorMessage();
        this.noErrorMessage = noErrorMessage;
        propertyChangeSupport.firePropertyChange(NO_ERROR_MESSAGE, oldValue, noErrorMessage);
    }

    /**
     * Gets the message shown to user when exactly one error is found.
     *
     * @return the message, can be {@code null}
     * @see #setOneErrorMessage(String)
     */
    public String getOneErrorMessage() {
        return oneErrorMessage;
    }

    /**
     * Sets the message shown to user when exactly one error is found.
     *
     * @param oneErrorMessage the message to set, can be {@code null}
     * @see #getOneErrorMessage()
     */
    public void setOneErrorMessage(String oneErrorMessage) {
        final String oldValue = getOneErrorMessage();
        this.oneErrorMessage = oneErrorMessage;
        propertyChangeSupport.firePropertyChange(ONE_ERROR_MESSAGE, oldValue, oneErrorMessage);
    }

    /**
     * Gets the message shown to user when more than one errors are found.
     *
     * @return the message, can be {@code null}
     * @see #setMoreErrorMessage(String)
     */
    public String getMoreErrorMessage() {
        return moreErrorMessage;
    }

    /**
     * Sets the message shown to user when more than one errors are found.
     *
     * @param moreErrorMessage the message to set, can be {@code null}
     * @see #getMoreErrorMessage()
     */
    public void setMoreErrorMessage(String moreErrorMessage) {
        final String oldValue = getMoreErrorMessage();
        this.moreErrorMessage = moreErrorMessage;
        propertyChangeSupport.firePropertyChange(MORE_ERROR_MESSAGE, oldValue, moreErrorMessage);
    }

    /**
     * Gets the help text (short description of the structure checker) that is shown to the user as a tooltip.
     *
     * @return the help text, can be {@code null}
     * @see #setHelpText(String)
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Sets the help text (short description of the structure checker) that is shown to user as a tooltip.
     *
     * @param helpText the help text to set, can be {@code null}
     * @see #getHelpText()
     */
    public void setHelpText(final String helpText) {
        final String oldValue = getHelpText();
        this.helpText = helpText;
        propertyChangeSupport.firePropertyChange(HELP_TEXT, oldValue, helpText);
    }

    /**
     * Gets the description text that is shown to the user in the configurator.
     *
     * @return the description, can be {@code null}
     * @see #setDescription(String)
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description text that is shown to the user in the configurator.
     *
     * @param description the description to set, can be {@code null}
     * @see #getDescription()
     */
    public void setDescription(final String description) {
        final String oldValue = getDescription();
        this.description = description;
        propertyChangeSupport.firePropertyChange(DESCRIPTION, oldValue, description);
    }

    /**
     * Gets the icon path of the icon shown in user interfaces representing the structure checker.
     *
     * @return the path, can be {@code null} or empty string
     * @see #setIconPath(String)
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Sets the icon path of the icon shown in user interfaces representing the structure checker.
     *
     * @param iconPath the path to set, can be {@code null} or empty string
     * @see #getIconPath()
     */
    public void setIconPath(final String iconPath) {
        // The old path is read before the field is overwritten so the change event carries it.
        final String oldValue = getIconPath();
        this.iconPath = iconPath;

        // need to reload the icon the next time it is needed
        iconIsDirty = true;
        // The dirty flag is set before the event fires, so a listener calling getIcon during the
        // event gets the icon for the new path.
        propertyChangeSupport.firePropertyChange(ICON_PATH, oldValue, iconPath);
    }

    /**
     * Gets the full-qualified class name of the checker editor associated with the structure checker.
     * @return the class name, can be {@code null} or empty string
     * @see #setEditorClassName(String)
     */
    public String getEditorClassName() {
        return editorClassName;
    }

    /**
     * Sets the full-qualified class name of the checker editor associated with the structure checker.
     * @param editorClassName the class name to set, can be {@code null} or empty string
     * @see #getEditorClassName()
     */
    public void setEditorClassName(final String editorClassName) {
        final String oldValue = getEditorClassName();
        this.editorClassName = editorClassName;
        propertyChangeSupport.firePropertyChange(EDITOR_CLASS_NAME, oldValue, editorClassName);
    }

    /**
     * Returns the name that is used in the GUI for the structure checker.
     * 
     * @return the name, can be {@code null} or empty string
     * @see #setCustomName(String)
     */
    public String getCustomName() {
        return customName;
    }

    /**
     * Sets the name that is used in the GUI for the structure checker.
     *
     * @param customName the name to set, can be {@code null} or empty string 
     * @see #getCustomName()
     */
    public void setCustomName(String customName) {
        final String oldValue = getCustomName();
        this.customName = customName;
        // Fires under CUSTOM_NAME, while the field is persisted under the NAME alias; listeners
        // filtering by name must use CUSTOM_NAME.
        propertyChangeSupport.firePropertyChange(CUSTOM_NAME, oldValue, customName);
    }

    /**
     * Gets the fixing mode, which describes how the fix operations of the structure checker are used in user
     * interfaces.
     *
     * @return the fix mode, can be {@code null}
     * @see #setFixMode(FixMode)
     */
    public FixMode getFixMode() {
        return fixMode;
    }

    /**
     * Sets the fixing mode, which describes how the fix operations of the structure checker are used in user
     * interfaces.
     * 
     * @param fixMode the fix mode, can be {@code null}
     * @see #getFixMode()
     */
    public void setFixMode(final FixMode fixMode) {
        final FixMode oldValue = getFixMode();
        this.fixMode = fixMode;
        // FixMode is an enum, so an unchanged value compares equal and no event is sent.
        propertyChangeSupport.firePropertyChange(FIX_MODE, oldValue, fixMode);
    }

    /**
     * Gets the class name of the fixer (must implement {@link StructureFixer} interface then).
     *
     * @return the class name, can be {@code null}
     * @see #setFixerClassName(String)
     */
    public String getFixerClassName() {
        return fixerClassName;
    }

    /**
     * Sets the class name of the fixer (must implement {@link StructureFixer} interface then).
     * @param fixerClassName the class name to set, can be {@code null}
     * @see #getFixerClassName()
     */
    public void setFixerClassName(final String fixerClassName) {
        final String oldValue = getFixerClassName();
        this.fixerClassName = fixerClassName;
        propertyChangeSupport.firePropertyChange(FIXER_CLASS_NAME, oldValue, fixerClassName);
    }

    /**
     * Gets the severity of errors raised by this structure checker.
     *
     * @return the severity
     * @see #setSeverity(CheckerSeverity)
     */
    public CheckerSeverity getSeverity() {
        return this.severity;
    }

    /**
     * Sets the severity of errors raised by this structure checker.
     * @param severity the severity to set, should NOT be {@code null}
     * @see #getSeverity()
     */
    public void setSeverity(final CheckerSeverity severity) {
        final CheckerSeverity oldValue = getSeverity();
        this.severity = severity;
        propertyChangeSupport.firePropertyChange(SEVERITY, oldValue, severity);
    }

    /**
     * Sets the tokens used by automation to identify the error type(s)
     * @param actionStringTokens the tokens to set, can be {@code null} or empty array
     * @see #getActionStringTokens()
     */
    public void setActionStringTokens(String[] actionStringTokens) {
        // The array reference is stored as given, not copied, so later edits to the caller's array
        // change this descriptor without any event; for an event to fire, old and new must be
        // different arrays or differ in content.
        final String[] oldActionStrings = getActionStringTokens();
        this.actionStringTokens = actionStringTokens;
        propertyChangeSupport.firePropertyChange(ACTIONSTRING_TOKEN, oldActionStrings, actionStringTokens);
    }

    /**
     * Returns the tokens used by automation to identify the error type(s).
     * 
     * @return the error tokens, can be {@code null} or empty array
     * @see #setActionStringTokens(String[])
     */
    public String[] getActionStringTokens() {
        // Returns the internal array itself; modifying it changes equals and hashCode without
        // notification.
        return actionStringTokens;
    }

    /**
     * A simple wrapper around {@link java.beans.PropertyChangeSupport#addPropertyChangeListener(PropertyChangeListener)}.
     *
     * @param listener the listener to add, should NOT be {@code null}
     * @see #removePropertyChangeListener(PropertyChangeListener)
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * A simple wrapper around {@link java.beans.PropertyChangeSupport#removePropertyChangeListener(PropertyChangeListener)}.
     *
     * @param listener the listener to remove, should NOT be {@code null}
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * A simple wrapper around {@link java.beans.PropertyChangeSupport#addPropertyChangeListener(String,PropertyChangeListener)}.
     *
     * @param listener the listener to add, should NOT be {@code null}
     * @param propertyName the name of the property to listen on
     * @see #removePropertyChangeListener(String,PropertyChangeListener)
     */
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * A simple wrapper around {@link java.beans.PropertyChangeSupport#removePropertyChangeListener(String, PropertyChangeListener)}.
     *
     * @param listener the listener to remove, should NOT be {@code null}
     * @param propertyName the name of the property that was listened on
     * @see #addPropertyChangeListener(String, PropertyChangeListener)
     */
    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Covers the same fields that equals compares; identifier, editor class name, no-error
        // message and the icon cache are left out of both, so the two stay consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
        result = prime * result + ((iconPath == null) ? 0 : iconPath.hashCode());
        result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
        result = prime * result + ((moreErrorMessage == null) ? 0 : moreErrorMessage.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((oneErrorMessage == null) ? 0 : oneErrorMessage.hashCode());
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + ((customName == null) ? 0 : customName.hashCode());
        result = prime * result + ((fixerClassName == null) ? 0 : fixerClassName.hashCode());
        result = prime * result + ((fixMode == null) ? 0 : fixMode.hashCode());
        // Each token is hashed in order, so reordering tokens changes the hash; a null element
        // inside the array throws here.
        if (actionStringTokens != null) {
            for (final String token : actionStringTokens) {
                result = prime * result + token.hashCode();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check; the class is final, so this matches instanceof and keeps equals
        // symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        StructureCheckerDescriptor other = (StructureCheckerDescriptor)obj;
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (helpText == null) {
            if (other.helpText != null) {
                return false;
            }
        } else if (!helpText.equals(other.helpText)) {
            return false;
        }
        if (iconPath == null) {
            if (other.iconPath != null) {
                return false;
            }
        } else if (!iconPath.equals(other.iconPath)) {
            return false;
        }

        if (localMenuName == null) {
            if (other.localMenuName != null) {
                return false;
            }
        } else if (!localMenuName.equals(other.localMenuName)) {
            return false;
        }
        if (moreErrorMessage == null) {
            if (other.moreErrorMessage != null) {
                return false;
            }
        } else if (!moreErrorMessage.equals(other.moreErrorMessage)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (oneErrorMessage == null) {
            if (other.oneErrorMessage != null) {
                return false;
            }
        } else if (!oneErrorMessage.equals(other.oneErrorMessage)) {
            return false;
        }
        // Enums are singletons, so reference comparison is enough and also handles null.
        if (severity != other.severity) {
            return false;
        }

        if (customName == null) {
            if (other.customName != null) {
                return false;
            }
        } else if (!customName.equals(other.customName)) {
            return false;
        }
        if (fixerClassName == null) {
            if (other.fixerClassName != null) {
                return false;
            }
        } else if (!fixerClassName.equals(other.fixerClassName)) {
            return false;
        }
        if (fixMode != other.fixMode) {
            return false;
        }
        if (actionStringTokens == null) {
            if (other.actionStringTokens != null) {
                return false;
            }
        } else {
            // Arrays are compared element by element in order; a null element in this array
            // throws, while a null element only in the other array just yields false.
            if (other.actionStringTokens == null || actionStringTokens.length != other.actionStringTokens.length) {
                return false;
            }

            for (int i = 0; i < actionStringTokens.length; i++) {
                if (!actionStringTokens[i].equals(other.actionStringTokens[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // hashCode is included, so the text changes whenever any hashed field changes.
        return "StructureCheckerDescriptor [getName()=" + getName() + ", getLocalMenuName()=" + getLocalMenuName()
                + ", getCustomName()=" + getCustomName() + ", getActionStringTokens()=" + Arrays.toString(getActionStringTokens()) + ", getNoErrorMessage()="
                + getNoErrorMessage() + ", getOneErrorMessage()=" + getOneErrorMessage() + ", getMoreErrorMessage()=" + getMoreErrorMessage() + ", getFixMode()="
                + getFixMode() + ", getFixerClassName()=" + getFixerClassName() + ", getHelpText()=" + getHelpText() + ", getDescription()=" + getDescription()
                + ", getIconPath()=" + getIconPath() + ", getSeverity()=" + getSeverity() + ", hashCode()=" + hashCode() + "]";
    }

    /**
     * Returns the icon for the structure checker that is preferably used by reference in GUI components only.
     *
     * @return the icon, never {@code null} (but maybe transparent)
     */
    public Icon getIcon() {
        // The icon is built lazily on first use and rebuilt only after setIconPath or clone marks
        // it dirty.
        if (icon == null || iconIsDirty) {
            icon = createIconFromPath(getIconPath());
            iconIsDirty = false;
        }
        return icon;
    }

    /**
     * Creates an {@link Icon} from a String that should point to a resource in the classpath.
     * 
     * In a headless environment, or if the path points to the wrong place, an empty {@link Icon} is returned.
     * 
     * @param iconPath the icon path
     * @return the icon (but maybe transparent), never {@code null}
     */
    private Icon createIconFromPath(String iconPath) {
        final Icon icon;

        // No image is loaded in headless mode; a blank 24x24 placeholder keeps layout code that
        // asks for size working.
        if (GraphicsEnvironment.isHeadless()) {
            icon = new Icon() {
                @Override
                public void paintIcon(final Component c, final Graphics g, final int x, final int y) {

                }
                @Override
                public int getIconWidth() {
                    return 24;
                }
                @Override
                public int getIconHeight() {
                    return 24;
                }
            };
        } else {
            // load the icon from classpath (try it at least)
            URL url = iconPath == null ? null : this.getClass().getResource(iconPath);
            // check if found
            if (url != null) {
                // create the icon
                icon = new ImageIcon(url);
            } else {
                // An unresolvable path yields a 24x24 transparent image instead of null, matching
                // the size of the headless placeholder.
                BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
                icon = new ImageIcon(image);
            }
        }
        
        return icon;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StructureCheckerDescriptor clone() throws CloneNotSupportedException {
        // The shallow copy shares the action token array with the original, so editing one array
        // in place affects both.
        final StructureCheckerDescriptor clone = (StructureCheckerDescriptor)super.clone();

        // reset listeners
        clone.propertyChangeSupport = new PropertyChangeSupport(clone);

        // clear the icon, so next call to #getIcon() will load the cloned icon path and perhaps a new icon
        clone.icon = null;
        // Forces a reload on the clone's first getIcon, so the clone never shares the original's
        // cached icon.
        clone.iconIsDirty = true;

        return clone;
    }
    
}
