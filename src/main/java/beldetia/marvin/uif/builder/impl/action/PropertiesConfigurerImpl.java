/*
 * Holds action properties keyed by action ID and context, and on configure copies the matching
 * stored set into the properties object passed in. ActionSet fills it from its descriptors before
 * handing it to the registry.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.support.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

class PropertiesConfigurerImpl implements PropertiesConfigurer
{
    private Map<Object, ActionProperties> propertyMap;

    public PropertiesConfigurerImpl()
    {
        propertyMap = new HashMap<Object, ActionProperties>(4);
    }

    void addActionProperties(String id, String context, ActionProperties properties)
    {
        propertyMap.put(createKey(id, context), properties);
    }

    private static String convert(String str)
    {
        return str != null ? str : "null";
    }

    /**
     * Builds a key of the form "id-context", writing null as "null". For example, ID "view.Tree"
     * with a null context gives "view.Tree-null".
     */
    private static Object createKey(String id, String context)
    {
        return convert(id)+"-"+convert(context);
    }

    public void configure(String id, String context, ActionProperties properties)
    {
        final ActionProperties p = propertyMap.get(createKey(id, context));
        // When nothing is stored for the key, the target properties are left unchanged.
        if (p != null) {
            PropertiesUtil.copy(p, properties);
        }
    }
}
