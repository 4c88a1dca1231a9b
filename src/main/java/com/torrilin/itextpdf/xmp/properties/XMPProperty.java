package com.torrilin.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.PropertyOptions;

/**
 * Interface for generic XMP properties, consisting of a value (that is a simple property), qualifiers (that are a
 * collection of simple properties), and options.
 */
public interface XMPProperty
{

    /**
     * This method is always null for struct properties.
     * 
     * @return the string value
     */
    public String getValue();

    /**
     * @return Retrieves the options. The options describe the property itself and perhaps its qualifier or fields or
     *         array items.
     */
    public PropertyOptions getOptions();

    /**
     * If this is a simple property, its language value. This will always be <code>null</code> for arrays, struct
     * fields, or qualifiers.
     * 
     * @return Returns the language, or <code>null</code> if the property has no language set.
     */
    public String getLanguage();

}
