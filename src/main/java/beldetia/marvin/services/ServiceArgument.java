package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Class representing an argument for service calls.
 *
 * <p>In most cases there is no need to do special validation on the value. Type
 * checking is done through service descriptors in a higher level. Null arguments
 * are only valid if it is the only one argument to the service call and
 * null is a valid value on the service implementation side.</p>
 */
@PublicAPI
public class ServiceArgument<T>
{

    /**
     * The type of this ServiceArgument
     */
    protected Class<T> type = null;

    /**
     * The value of this ServiceArgument
     */
    protected T value = null;

    /**
     * True if this service argument is constant
     */
    protected final boolean constant;

    /**
     * The name of this ServiceArgument
     */
    protected String name = "Unnamed";

    /**
     * The alias of this ServiceArgument
     */
    protected String alias = null;

    /**
     * Creates a constant from the argument.
     * The type of the constant is the class of the argument.
     * The argument must not be null.
     * @param <T> this will be the type of the created ServiceArgument
     * @param value this will be the value of the created ServiceArgument
     * @return a constant ServiceArgument, set up using the argument's value and type
     * @throw NullPointerException when argument is null
     */
    public static <T> ServiceArgument<T> createArgument(T value)
    {
        return createArgument("Unnamed",value);
    }

    /**
     * The type comes from the runtime class of the value, so a null value throws
     * NullPointerException. A subclass instance gives the subclass type: an ArrayList value is
     * typed ArrayList.class, not List.class. The result is always constant.
     */
    public static <T> ServiceArgument<T> createArgument(String name,T value)
    {
        ServiceArgument<T> argument = new ServiceArgument<T>((Class<T>) value.getClass(),value,true);
        argument.setName(name);
        return argument;
    }

    /**
     * Creates a constant from the argument.
     * The type of the constant is the class object passed as the second parameter.
     * @param <T> this will be the type of the created ServiceArgument
     * @param value this will be the value of the created ServiceArgument
     * @param type this will be the type of the created ServlceArgument
     * @return a constant ServiceArgument, set up using the argument's value and type
     */
    public static <T> ServiceArgument<T> createArgumentAs(T value, Class<T> type)
    {
        return createArgumentAs("Unnamed",value,type);
    }

    /**
     * The type is given explicitly, so the value may be null here; the result is still always
     * constant.
     */
    public static <T> ServiceArgument<T> createArgumentAs(String name, T value, Class<T> type)
    {
        ServiceArgument<T> argument = new ServiceArgument<T>(type, value, true);
        argument.setName(name);
        return argument;
    }

    /**
     * Creates a new service argument with the given value and type.
     * The argument is constant if the value is not null.
     *
     * @param type the type of the value to initialize the argument with.
     * @param value the value to initialize the argument with.
     */
    protected ServiceArgument(Class<T> type, T value)
    {
        // Constant exactly when the value is non-null; a null value gives a non-constant argument.
        this(type, value, (value != null));
    }

    /**
     * Creates a new service argument with the given value and type.
     *
     * @param type the type of the value to initialize the argument with.
     * @param value the value to initialize the argument with.
     */
    protected ServiceArgument(Class<T> type, T value, boolean constant)
    {
        this.type = type;
        this.value = value;
        this.constant = constant;
    }

    /**
     * Returns the type of the service argument.
     *
     * @return the type of the service argument.
     */
    public Class<T> getType()
    {
        return type;
    }

    /**
     * Sets the type of this ServiceArgument
     *
     * @param argumentType the type to be set for this ServiceArgument
     */
    public void setType(Class<T> argumentType)
    {
        this.type = argumentType;
    }


    /**
     * Retrutns the value assigned to this argument.
     *
     * @return the value assigned to this argument
     */
    public T getValue()
    {
        return value;
    }


    /**
     * Sets the value of the service argument.
     *
     * @param value the value to be set for the ServiceArgument
     */
    public void setValue(T value)
    {
        this.value = value;
    }

    /**
     * The default implementation only checks if the argument type is set. For more
     * elaborate validation user should create a subclass if appropriate.
     *
     * @return true if this argument is valid according to the default validation algorithm.
     */
    public boolean isValid()
    {
        // Only the type is checked, so an argument with a null value still counts as valid.
        return getType() != null;
    }

    /**
     * Returns the name of this ServiceArgument
     *
     * @return the name of this ServiceArgument
     *
     * @see #setName(String)
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the service argument.
     *
     * @param name the name of the service argument.
     *
     * @see #getName()
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the command line alias of this argument.
     *
     * @return command line alias of this argument.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Sets the command line alias of this argument.
     *
     * @param alias the command line alias of this argument.
     */
    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Gets the string representation of this service argument in the form of
     * &quot;&lt;Value&gt; as &lt;Type Name&gt;&quot;.
     *
     * @return the string representation of this service argument.
     */
    @Override
    public String toString()
    {
        // String.valueOf turns a null value into "null", giving for example "null as
        // java.lang.Integer".
        StringBuilder sb = new StringBuilder(String.valueOf(getValue()));
        sb.append(" as ");
        sb.append(getType() == null ? "null" : getType().getName());
        return sb.toString();
    }

    /**
     * Returns null when the value is null or the class is not one of the six handled types.
     * Unparseable numbers do not fail: they silently become zero.
     */
    public static ServiceArgument<?> createConstantFromString(String value, Class<?> argumentClass) {
        ServiceArgument<?> argument = null;
        if (value != null) {
            // The string is used unchanged, including the empty string.
            if (String.class.equals(argumentClass))
                argument = ServiceArgument.createArgumentAs(value, String.class);
            else if (Integer.class.equals(argumentClass)) {
                // Zero stays the value when parsing fails. Integer.valueOf does not trim, so "12 "
                // gives 0. Out-of-range input such as "3000000000" also gives 0, and so does
                // "1.5".
                Integer i = new Integer(0);
                try {
                    i = Integer.valueOf(value);
                } catch(NumberFormatException nfe) {}
                argument = ServiceArgument.createArgumentAs(i, Integer.class);
            } else if (Long.class.equals(argumentClass)) {
                Long l = new Long(0);
                try {
                    l = Long.valueOf(value);
                } catch(NumberFormatException nfe) {}
                argument = ServiceArgument.createArgumentAs(l, Long.class);
            } else if (Float.class.equals(argumentClass)) {
                // Float.valueOf and Double.valueOf trim surrounding whitespace and accept forms
                // such as "1e3". Failure still leaves zero.
                Float f = new Float(0);
                try {
                    f = Float.valueOf(value);
                } catch(NumberFormatException nfe) {}
                argument = ServiceArgument.createArgumentAs(f, Float.class);
            } else if (Double.class.equals(argumentClass)) {
                Double d = new Double(0);
                try {
                    d = Double.valueOf(value);
                } catch(NumberFormatException nfe) {}
                argument = ServiceArgument.createArgumentAs(d, Double.class);
            } else if (Boolean.class.equals(argumentClass)) {
                // Any text other than "true", in any case, gives false rather than an error.
                argument = ServiceArgument.createArgumentAs(Boolean.valueOf(value), Boolean.class);
            }
        }
        return argument;    
    }

}
