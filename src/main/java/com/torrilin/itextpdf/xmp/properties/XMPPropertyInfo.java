package com.torrilin.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

/**
 * Property information including its namespace and path.
 */
public interface XMPPropertyInfo extends XMPProperty
{
    /**
     * @return the namespace indicating the schema
     */
    public String getNamespace();

    /**
     * @return full XMPPath expression of property
     */
    public String getPath();

    /**
     * If this is a simple property, it's value. If not, it is null. The value of all simple properties will be
     * serialized as a string, even if it is not declared as a string.
     * 
     * @return Retrieves the property value, if any.
     */
    @Override
    public String getValue();

    /**
     * @return Retrieves the property options, see interface {@link PropertyOptions}.
     */
    @Override
    public PropertyOptions getOptions();
}
