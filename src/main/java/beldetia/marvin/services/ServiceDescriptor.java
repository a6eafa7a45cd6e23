package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Abstract, base class for classes describing a service.
 *
 * <p>Common properties of the service descriptors:<dl>
 * <dt/> <dd> <code>name:</code> {@link #getName} (mandatory) </dd>
 * <dt/> <dd> <code>description:</code> {@link #getDescription} (optional) </dd>
 * <dt/> <dd> <code>URL:</code> {@link #getURL()} (optional, but for webservice, it is mandatory) </dd>
 * <dt/> <dd> <code>method:</code> {@link #getMethodName} (optional, but for webservice, it is mandatory) </dd>
 * <dt/> <dd> <code>arguments:</code> {@link #getArguments} (mandatory, but should be an empty collection) </dd>
 * <dt/> <dd> <code>alias:</code> {@link #getAlias} (optional) </dd>
 * </dl>
 * These properties are stored in this class as parameters. In addition to these, further parameters can be added.
 * </p>
 */
public abstract class ServiceDescriptor
{

    /**
     * This value is used when a server descriptor is changed name.
     */
    public static final String NAME = "name";
    /**
     * This value is used when a service descriptor changes its alias.
     */
    public static final String ALIAS = "alias";
    /**
     * This value is used when a service descriptor is changed description.
     */
    public static final String DESCRIPTION = "description";
    /**
     * This value is used when the arguments of the service descriptor is changed.
     */
    public static final String ARGUMENTS = "arguments";
    /**
     * This value is used when the service descriptor changes properties that has relevance for the service
     * handler.
     */
    public static final String METHOD = "method";
    /**
     * This value is used when a service descriptor is changed URL.
     */
    public static final String URL = "url";

    protected PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
    /**
     * The properties of the service.
     */
    private final Map<String,String> properties = new HashMap<String,String>();
    /**
     * The arguments of the service.
     */
    private List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();

    /**
     * The icon used by client code to represent this {@link ServiceDescriptor}.
     */
    private static final Icon serviceIcon = new ImageIcon(ServiceDescriptor.class.getResource("/com/beldetia/icons/marvin/service24.png"));

    /**
     * The {@link ServiceHandler} used to execute commands based on this descriptor.
     */
    protected ServiceHandler<? extends ServiceDescriptor> serviceHandler;

    /**
     * Constructor.
     */
    protected ServiceDescriptor()
    {
        // Name defaults to "Unnamed", so getName returns non-null until setName(null) is called.
        properties.put(NAME, "Unnamed");
    }

    /**
     * Sets property <code>name</code> to <code>value</code>.
     *
     * @param name a name of property
     * @param value a new value of property <code>name</code>
     *
     * @see #getProperty(String)
     */
    public void setProperty(String name, String value)
    {
        // The old value is read before the put so the event can carry it. No event is fired when
        // the old and new values are equal and non-null.
        String oldProp = getProperty(name);
        // A null value is stored under its key, so containsKey stays true for it.
        properties.put(name, value);
        propertyChangeSupport.firePropertyChange(name, oldProp, value);
    }

    /**
     * Queries a property value. Null is returned if there is no such property.
     *
     * @param name a property name
     * @return a value of property <code>name</code>
     *
     * @see #setProperty(String, String)
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    /**
     * Queries all property of this object.
     *
     * @return a list array of property key strings
     */
    public String[] getPropertyKeys()
    {
        // Keys come out in HashMap order, so the key order in toString and the returned array is
        // unspecified.
        return properties.keySet().toArray(new String[properties.size()]);
    }

    /**
     * The name of this ServiceDescriptor.
     *
     * @return the name of this ServiceDescriptor
     */
    public String getName()
    {
        return getProperty(NAME);
    }


    /**
     * Sets the name of this ServiceDescriptor.
     *
     * @param name the new name of this ServiceDescriptor
     */
    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    /**
     * Gets the alias of this service descriptor.
     *
     * @return a string alias for this service descriptor.
     */
    public String getAlias()
    {
        return getProperty(ALIAS);
    }

    /**
     * Sets up the alias of this service descriptor.
     *
     * @param alias a string alias for this service descriptor.
     *
     * @see #getAlias()
     */
    public void setAlias(String alias)
    {
        setProperty(ALIAS, alias);
    }

    /**
     * Returns the URL of this ServiceDescriptor.
     *
     * @return the URL of this ServiceDescriptor.
     */
    public String getURL()
    {
        return getProperty(URL);
    }


    /**
     * Sets up the URL of this ServiceDescriptor.
     *
     * @param url the new URL of this ServiceDescriptor
     */
    public void setURL(String url)
    {
        setProperty(URL, url);
    }

    /**
     * Returns the method name.
     *
     * @return the method name.
     *
     * @see #setMethodName(String)
     */
    public String getMethodName()
    {
        return getProperty(METHOD);
    }

    /**
     * Sets up the method name.
     *
     * @param methodName the new method name.
     */
    public void setMethodName(String methodName)
    {
        setProperty(METHOD, methodName);
    }

    /**
     * Returns the {@link PropertyChangeSupport} used in this ServiceDescriptor.
     * Use this method to access the change support in subclasses.
     *
     * @return the propertyChangeSupport of this ServiceDescriptor
     */
    public PropertyChangeSupport getPropertyChangeSupport()
    {
        return propertyChangeSupport;
    }

    /**
     * Returns all arguments set for this service descriptor.
     *
     * @return all arguments set for this service descriptor.
     */
    public List<ServiceArgument<?>> getArguments()
    {
        // The returned view is read-only but reflects later additions and removals.
        return Collections.unmodifiableList(arguments);
    }

    /**
     * Returns the number of arguments for this service descriptor.
     *
     * @return the number of arguments for this service descriptor.
     */
    public int getArgumentCount()
    {
        return arguments.size();
    }

    /**
     * Returns the service argument for this descriptor.
     *
     * @return the argument at <code>index</code> position of this
     *         service descriptor.
     */
    public ServiceArgument<?> getArgument(int index)
    {
        // An index outside 0 to getArgumentCount() - 1 throws IndexOutOfBoundsException.
        return arguments.get(index);
    }

    /**
     * Adds a new argument to the collection of the arguments.
     *
     * @param value the new arguments of this descriptor.
     *
     * @see #getArguments()
     */
    public void addArgument(ServiceArgument<?> value)
    {
        final List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
        arguments.add(value);
        propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
    }

    /**
     * Sets the argument into the given position.
     *
     * @param value the new arguments of this descriptor.
     *
     * @see #getArguments()
     */
    public void setArgument(int position, ServiceArgument<?> value)
    {
        final List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
        arguments.set(position, value);
        propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
    }

    /**
     * Removes argument in given position.
     *
     * @param position the position of the argument to be removed.
     *
     * @return the argument previously at the specified position
     *
     * @see #addArgument
     * @see #setArgument
     * @see #getArguments
     */
    public ServiceArgument<?> removeArgument(int position)
    {
        final List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
        ServiceArgument<?> value = arguments.remove(position);
        propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
        return value;
    }

    /**
     * Returns the preferred icon of this object.
     *
     * The default implementation returns the service icon used by this module.
     *
     * @return the preferred icon of this object.
     */
    public Icon getIcon()
    {
        return serviceIcon;
    }


    public void setDescription(String desc)
    {
        setProperty(DESCRIPTION, desc);
    }

    /**
     * The description of this ServiceDescriptor.If the description
     * is not defined the method returns a HTML string that contains
     * every property defined for this descriptor.
     *
     * @return the description of this ServiceDescriptor
     */
    public String getDescription()
    {
        // The key is tested, not the value, so a description explicitly set to null is returned as
        // null instead of the generated summary.
        if (properties.containsKey(DESCRIPTION))
        {
            return getProperty(DESCRIPTION);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append("<b>");
        sb.append(getSimpleName());
        sb.append("</b>");
        sb.append("<br>");
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // does not support remove.
        List<String> keyList = new ArrayList<String>(Arrays.asList(getPropertyKeys()));
        // Alias, name and the "descriptor" key are left out of the summary; the heading shows
        // getSimpleName instead.
        keyList.remove(ALIAS);
        keyList.remove(NAME);
        keyList.remove("descriptor");
        // Sorting gives a stable order, for example method before url.
        Collections.sort(keyList);
        for (String key : keyList)
        {
            // Values that are empty or only whitespace are left out of the summary.
            if (getProperty(key) != null && getProperty(key).trim().length() > 0)
            {
                sb.append("<b>");
                sb.append(key.toLowerCase());
                sb.append(":</b> ");
                sb.append(getProperty(key));
                sb.append("<br>");
            }
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    public String getSimpleName()
    {
        return "Service";
    }

    /**
     * Returns the identifying string of this object.
     *
     * @return the identifying string of this object.
     */
    @Override
    public String toString()
    {
        // Produces for example Service [name="Unnamed", arguments=[]]. Every property is followed
        // by ", " before the argument list.
        StringBuilder sb = new StringBuilder(getSimpleName());
        sb.append(" [");
        String[] keys = getPropertyKeys();
        for (int i = 0; i < keys.length; i++)
        {
            sb.append(keys[i]);
            sb.append("=\"");
            sb.append(getProperty(keys[i]));
            sb.append("\"");
            sb.append(", ");
        }
        sb.append("arguments=[");
        for (int i = 0; i < getArgumentCount(); i++)
        {
            sb.append(getArgument(i));
            // The separator goes only between arguments, never after the last one.
            if (i + 1 < getArgumentCount())
            {
                sb.append(", ");
            }
        }
        sb.append("]]");
        return sb.toString();
    }

    /**
     * Returns true if this ServiceDescriptor is available for current user.
     * Returns false when the descriptor is disabled, but is displayed in the
     * menu.
     *
     * @return true if this ServiceDescriptor is available for current user.
     */
    public boolean isAvailable()
    {
        // Always available by default; subclasses override this to show the descriptor disabled.
        return true;
    }

    /**
     * Returns the {@link ServiceHandler} used for service calls for
     * this descriptor.
     */
    public ServiceHandler<? extends ServiceDescriptor> getServiceHandler()
    {
        // This class never assigns the handler, so this is null unless a subclass sets it.
        return serviceHandler;
    }

}
