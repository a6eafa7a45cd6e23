package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This class represents dynamic arguments for service calls.
 * The value of the argument is derived from a context object
 * using an expression.
 */
@PublicAPI
public abstract class DynamicArgument<CT, RT> extends ServiceArgument<RT>
{

    /*
        * The expression that is used to derive the argument
        */
    private String expression = null;

    protected DynamicArgument()
    {
        this(null);
    }

    /**
     * Creates a new DynamicArgument with the given expression
     * argument.
     *
     * @param expression the expression to be set.
     */
    protected DynamicArgument(String expression)
    {
        // Type and value both start as null, so isValid stays false until a type is set, as
        // MoleculeExporterArgument does.
        super(null, null);
        this.expression = expression;
    }

    /**
     * Sets the expression.
     *
     * @param expression the expression to be set.
     *
     * @see #getExpression()
     */
    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    /**
     * Gets the expression
     *
     * @return the current expression.
     *
     * @see #setExpression(String)
     */
    public String getExpression()
    {
        return expression;
    }

    /**
     * Derives the argument value from the context object, normally by applying the current
     * expression.
     */
    public abstract RT evaluate(CT context);

    /**
     * {@inheritDoc}
     * <p>
     * An invalid argument is not considered as argument for service calls
     */
    @Override
    public boolean isValid()
    {
        // Needs a type and an expression that is not blank; an expression of only spaces counts as
        // missing.
        return super.isValid() &&
               expression != null &&
               expression.trim().length() > 0;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Gets the string representation of this dynamic argument in the form of
     * &quot;Dynamic Agrument expression: &lt;Expression&gt; as &lt;Type Name&gt;&quot;.
     *
     * @return the string representation of this dynamic argument.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("Dynamic Agrument ");
        // A null expression drops the expression part, giving for example "Dynamic Agrument  as
        // java.lang.String" with two spaces.
        if (getExpression() != null)
        {
            sb.append("expression: ");
            sb.append(getExpression());
        }
        sb.append(" as ");
        sb.append(getType() == null ? "null" : getType().getName());
        return sb.toString();
    }

    public String getPlaceholderText()
    {
        return "<Calculated>";
    }
}
