/*
 * Holds parsed certificate extensions and answers the java.security.cert.X509Extension queries
 * over them. Every entry goes through add, which appends it to an ordered list and indexes it
 * under its OID string in a map. The list serves iteration and the critical and non-critical sets,
 * while the map serves value and typed lookups. Typed lookups turn an OID into an implementation
 * class name, or a class into its OID, through one static two-way table, then build the object
 * from the raw value by reflection.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DerObject
public class CertificateExtensions implements Iterable<Extension>, X509Extension
{
    public CertificateExtensions()
    {
    	
    }
    
    /**
     * Adds entries in iteration order. With a repeated OID, both entries stay in the list, but the
     * map keeps only the last one.
     */
    public CertificateExtensions(Collection<Extension> collection)
    {
        for (Extension ext : collection)
        {
            add(ext);
        }
    }

    /**
     * Reads one DER value, decodes it as a list of Extension, and goes through the collection
     * constructor so that the map is filled too.
     */
    public CertificateExtensions(DerInputStream in) throws Exception
    {
        this(DerEncoding.decodeList(in.getDerValue(), Extension.class));
    }
    
    /**
     * Keeps the list and the map in step. Lookups must pass the same string that the OID's
     * toString gives, since that string is the map key.
     */
    private void add(Extension ext)
    {
        extensions.add(ext);
        extensionMap.put(ext.getExtensionId().toString(), ext);
    }

    /**
     * Only this list is a DER member; the map is filled solely through add.
     */
    @DerMember(index = 0)
    private List<Extension> extensions = new ArrayList<Extension>();
    
    private Map<String, Extension> extensionMap = new HashMap<String, Extension>();

    /**
     * Builds a new set from the list on each call, empty when nothing matches.
     */
    private Set<String> getOIDs(boolean critical)
    {
        Set<String> ret = new HashSet<String>();

        int count = extensions.size();
        for (int i = 0; i < count; i++)
        {
            if (extensions.get(i).isCritical() == critical)
            {
                ret.add(extensions.get(i).getExtensionId().toString());
            }
        }

        return ret;
    }
    
    @Override
    public Set<String> getCriticalExtensionOIDs()
    {
    	return getOIDs(true);
    }
    
    @Override
    public Set<String> getNonCriticalExtensionOIDs()
    {
    	return getOIDs(false);
    }
    	
    @Override
    public byte[] getExtensionValue(String oid)
    {
        // A map lookup, so it returns the value of the last added extension with that OID, or null
        // when there is none.
        Extension ext = extensionMap.get(oid);
        if (ext != null) return ext.getExtensionValue();
        return null;
    }

	/**
	 * Needs cls to have a public constructor that takes the raw value as byte[]. Without one,
	 * getConstructor throws NoSuchMethodException, and an exception inside that constructor
	 * surfaces as InvocationTargetException.
	 */
	public <T> T getExtension(String oid, Class<T> cls) throws Exception
    {
        Extension ext = extensionMap.get(oid);
        if (ext == null) return null;
        return cls.getConstructor(byte[].class).newInstance(ext.getExtensionValue());
    }
    
	/**
	 * An OID missing from the table throws even if the extension is present, while a known OID
	 * that is absent gives null. The cast to T is unchecked, so a wrong T fails only where the
	 * result is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getExtension(String oid) throws Exception
	{
		String cls = EXTENSION_IMPLEMENTATIONS.get(oid);
		if ( cls == null ) throw new Exception("Unimplemented extension: " + oid);
		return (T) getExtension(oid, Class.forName(cls));
	}
	
	/**
	 * The reverse lookup is keyed by cls.getName(), which gives nested classes their binary name
	 * with '$', matching the table. For example, the KeyUsage class maps to
	 * Extension.OID_KEY_USAGE.
	 */
	public <T> T getExtension(Class<T> cls) throws Exception
	{
		String oid = EXTENSION_IMPLEMENTATIONS.get(cls.getName());
		if ( oid == null ) throw new Exception("Unimplemented extension: " + cls.getName());
		return getExtension(oid, cls);
	}
	
	@Override
	public Iterator<Extension> iterator()
	{
		return extensions.iterator();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension()
	{
		// TODO 判断是否有不支持的关键扩展
		return false;
	}
	
	// maps extension OIDs to implementation class names and back
	private static final Map<String, String> EXTENSION_IMPLEMENTATIONS;
	
	static
	{
		// Both directions share one map, which works as long as no OID string equals a class name.
		// Every type needs both of its entries for both typed lookups to work.
		EXTENSION_IMPLEMENTATIONS = new HashMap<String, String>();
		
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_AUTHORITY_INFO_ACCESS, "cn.torrilin.certificate.extensions.AccessDescription$AuthorityInfoAccessExtension");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_AUTHORITY_KEY_IDENTIFIER, "cn.torrilin.certificate.extensions.AuthorityKeyIdentifier$AuthorityKeyIdentifierExtension");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_BASIC_CONSTRAINTS, "cn.torrilin.certificate.extensions.BasicConstraints$BasicConstraintsExtension");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_EXT_CRL_DISTRIBUTION_POINTS, "cn.torrilin.certificate.extensions.CrlDistributionPoint$CrlDistributionPointExtension");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_KEY_USAGE, "cn.torrilin.certificate.extensions.KeyUsage");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_EXT_KEY_USAGE, "cn.torrilin.certificate.extensions.ExtendedKeyUsage");
		EXTENSION_IMPLEMENTATIONS.put(Extension.OID_SUBJECT_KEY_IDENTIFIER, "cn.torrilin.certificate.extensions.SubjectKeyIdentifier");
		
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.AccessDescription$AuthorityInfoAccessExtension", Extension.OID_AUTHORITY_INFO_ACCESS);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.AuthorityKeyIdentifier$AuthorityKeyIdentifierExtension", Extension.OID_AUTHORITY_KEY_IDENTIFIER);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.BasicConstraints$BasicConstraintsExtension", Extension.OID_BASIC_CONSTRAINTS);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.CrlDistributionPoint$CrlDistributionPointExtension", Extension.OID_EXT_CRL_DISTRIBUTION_POINTS);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.KeyUsage", Extension.OID_KEY_USAGE);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.ExtendedKeyUsage", Extension.OID_EXT_KEY_USAGE);
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.SubjectKeyIdentifier", Extension.OID_SUBJECT_KEY_IDENTIFIER);
	}
}
