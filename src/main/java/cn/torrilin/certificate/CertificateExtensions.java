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
    
    public CertificateExtensions(Collection<Extension> collection)
    {
        for (Extension ext : collection)
        {
            add(ext);
        }
    }

    public CertificateExtensions(DerInputStream in) throws Exception
    {
        this(DerEncoding.decodeList(in.getDerValue(), Extension.class));
    }
    
    private void add(Extension ext)
    {
        extensions.add(ext);
        extensionMap.put(ext.getExtensionId().toString(), ext);
    }

    @DerMember(index = 0)
    private List<Extension> extensions = new ArrayList<Extension>();
    
    private Map<String, Extension> extensionMap = new HashMap<String, Extension>();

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
        Extension ext = extensionMap.get(oid);
        if (ext != null) return ext.getExtensionValue();
        return null;
    }

    @SuppressWarnings("unchecked")
	public <T> T getExtension(String oid, Class<T> cls) throws Exception
    {
        Extension ext = extensionMap.get(oid);
        if (ext == null) return null;
        return (T) cls.getConstructor(byte[].class).newInstance(ext.getExtensionValue());
    }
    
	@SuppressWarnings("unchecked")
	public <T> T getExtension(String oid) throws Exception
	{
		String cls = EXTENSION_IMPLEMENTATIONS.get(oid);
		if ( cls == null ) throw new Exception("Unimplemented extension: " + oid);
		return (T) getExtension(oid, Class.forName(cls));
	}
	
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
		EXTENSION_IMPLEMENTATIONS = new HashMap<String, String>();
		
		EXTENSION_IMPLEMENTATIONS.put("1.3.6.1.5.5.7.1.1", "cn.torrilin.certificate.extensions.AccessDescription$AuthorityInfoAccessExtension");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.35", "cn.torrilin.certificate.extensions.AuthorityKeyIdentifier$AuthorityKeyIdentifierExtension");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.19", "cn.torrilin.certificate.extensions.BasicConstraints$BasicConstraintsExtension");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.31", "cn.torrilin.certificate.extensions.CrlDistributionPoint$CrlDistributionPointExtension");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.15", "cn.torrilin.certificate.extensions.KeyUsage");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.37", "cn.torrilin.certificate.extensions.ExtendedKeyUsage");
		EXTENSION_IMPLEMENTATIONS.put("2.5.29.14", "cn.torrilin.certificate.extensions.SubjectKeyIdentifier");
		
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.AccessDescription$AuthorityInfoAccessExtension", "1.3.6.1.5.5.7.1.1");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.AuthorityKeyIdentifier$AuthorityKeyIdentifierExtension", "2.5.29.35");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.BasicConstraints$BasicConstraintsExtension", "2.5.29.19");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.CrlDistributionPoint$CrlDistributionPointExtension", "2.5.29.31");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.KeyUsage", "2.5.29.15");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.ExtendedKeyUsage", "2.5.29.37");
		EXTENSION_IMPLEMENTATIONS.put("cn.torrilin.certificate.extensions.SubjectKeyIdentifier", "2.5.29.14");
	}
}
