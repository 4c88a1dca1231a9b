package com.torrilin.itextpdf.xmp.properties;

import com.itextpdf.xmp.options.AliasOptions;

/**
 * Describes an alias.
 */
public interface XMPAliasInfo
{
    /**
     * @return the namespace URI
     */
    public String getNamespace();

    /**
     * @return the prefix
     */
    public String getPrefix();

    /**
     * @return the propName
     */
    public String getPropName();

    /**
     * @return the aliasForm
     */
    public AliasOptions getAliasForm();

}
