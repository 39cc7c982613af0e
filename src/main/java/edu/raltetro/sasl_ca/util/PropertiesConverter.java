package edu.raltetro.sasl_ca.util;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * This class centralizes code for converting a Java properties object into a ConcurrentMap that can be passed to a plug-in.
 */
public class PropertiesConverter
{
    private static final Logger logger = Logger.getLogger(PropertiesConverter.class);

    /**
     * This class is not constructible
     */
    private PropertiesConverter()
    {
        super();

    }// end private PropertiesConverter()

    /**
     * This utility method copies all of the properties defined in a Properties object representing a configuration file-time set of
     * properties into a ConcurrentMap.
     * 
     * @param props the Properties object containing the runtime set of properties; cannot be null
     * @param propsDef the class containing final string identifiers of property names to be retrieved from the first parameter; use the
     *            MandatoryPropertyNames or OptionalPropertyNames classes; cannot be null
     * @param mandatory if true then a MissingProperty exception is thrown if one of the mandatory properties are missing otherwise,
     *            they are just not copied.
     * @return concurrent map of defined properties as key value pairs of trimmed strings; number of pairs less than or equal to number
     *         of property names defined in propsDef
     * @throws IllegalArgumentException if props is null or propsDef is null
     * @throws IllegalAccessException if cannot access any of the properties
     * @throws MissingPropertyException if mandatory and one of the properties are missing
     */
    public static ConcurrentMap<String, String> convertProperties(Properties props, Object propsDef, boolean mandatory)
        throws IllegalArgumentException, IllegalAccessException, MissingPropertyException
    {
        // Check parameters
        if (props == null)
        {
            throw new IllegalArgumentException("props is null");
        }
        if (propsDef == null)
        {
            throw new IllegalArgumentException("propsDef is null");
        }

        // ConcurrentHashMap rejects null values, which is why only keys that were found are put.
        ConcurrentMap<String, String> propsMap = new ConcurrentHashMap<String, String>();

        // Create map
        for (Field field : propsDef.getClass().getDeclaredFields())
        {
            // Fields are read with field.get, so non-public fields throw IllegalAccessException
            // and non-String fields throw ClassCastException. Static fields ignore the instance
            // passed.
            String key = (String) field.get(propsDef);
            String value = props.getProperty(key);
            if (mandatory)
            {
                // containsKey checks only the Properties table itself, while getProperty also
                // consults defaults. A key present only in defaults therefore fails this check,
                // and an empty value passes it.
                if (!props.containsKey(key))
                {
                    logger.debug("properties object does not contain mandatory key " + key);
                    throw new MissingPropertyException("properties object does not contain mandatory key " + key);
                }
            }
            if (value != null)
            {
                // A value made only of whitespace is kept as an empty string.
                propsMap.put(key, value.trim());
            }
        }
        return propsMap;
    }// end public static ConcurrentMap<String, String> convertProperties(Properties props, Object propsDef, boolean mandatory)

    /**
     * This utility method copies ALL of the Properties (key/value string pairs) defined in a Properties object representing a
     * configuration file set of properties into a concurrent hash map.
     * 
     * @param properties the Properties object that are to be copied into a map; cannot be null
     * @return a concurrent hash map containing the key/value pairs from the first parameter
     */
    public static ConcurrentMap<String, String> convertAllProperties(Properties properties) throws IllegalArgumentException
    {
        ConcurrentHashMap<String, String> concurrentProps = new ConcurrentHashMap<String, String>();

        // Only the table's own entries are copied, not a defaults layer. Entries whose key or
        // value is not a String are skipped.
        for (Object o : properties.keySet())
        {
            if (o instanceof String)
            {
                String name = (String) o;
                if (properties.get(name) instanceof String)
                {
                    concurrentProps.put(name, ((String) properties.get(name)).trim());
                }
            }// end if()
        }// end for()
        return concurrentProps;
    }// end public static ConcurrentMap<String, String> convertAllProperties(Properties properties)

}// end public class PropertiesConverter
