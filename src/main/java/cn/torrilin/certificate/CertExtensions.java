/*
 * Holds a certificate's extensions as plain records of OID, critical flag and raw value, and
 * builds several standard extensions as DER bytes. Static factories encode key identifiers, CRL
 * distribution points, basic constraints, key usage and extended key usage into an Extension whose
 * value is only the inner encoding. An instance is filled from a list or by parsing a DER
 * sequence, and is searched by OID in list order. The encode method writes it back, with each
 * record as a SEQUENCE and the whole set either bare or under context tag [3].
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier;
import cn.torrilin.certificate.extensions.CrlDistributionPoint;
import cn.torrilin.certificate.extensions.CrlDistributionPoint.CrlDistributionPointExtension;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerEncoding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Deprecated
public class CertExtensions implements Iterable<CertExtensions.Extension>
{
	/**
	 * A mutable record of one extension. The value holds only the inner encoding, without the OID
	 * or the OCTET STRING wrapper that encode adds around it.
	 */
	public static class Extension
	{
		public String oid;
		public boolean critical;
		public byte[] value;
		
		/**
		 * Leaves critical false, so any extension built with this constructor is written without a
		 * critical flag.
		 */
		public Extension(String oid, byte[] value)
		{
			this.oid = oid;
			this.value = value;
		}
		
		public Extension() {}
	}
	
	/**
	 * The whole value encoding is delegated to DerEncoding, so its layout comes from the
	 * AuthorityKeyIdentifier type.
	 */
	public static Extension createAuthorityKeyIdentifier(byte[] id) throws Exception
	{
		return new Extension(
			CertExtensions.OID_AUTHORITY_KEY_IDENTIFIER,
			DerEncoding.encode(new AuthorityKeyIdentifier(id))
			);
	}
	
	/**
	 * The value is the id wrapped as one OCTET STRING, and the extension stays non-critical.
	 */
	public static Extension createSubjectKeyIdentifier(byte[] id) throws IOException
	{
		DerOutputStream dos = new DerOutputStream();
		dos.write(DerValue.tag_OctetString, id);
		dos.close();
		return new Extension(
			CertExtensions.OID_SUBJECT_KEY_IDENTIFIER,
			dos.toByteArray()
			);
	}
	
	/**
	 * Builds a single distribution point whose name lists the given URLs, leaves its other two
	 * fields null, and takes the value bytes from the extension object.
	 */
	public static Extension createCrlDistributionPoints(String[] urls)
		throws Exception
	{
		CrlDistributionPointExtension ext = new CrlDistributionPointExtension(
			new CrlDistributionPoint(
				new DistributionPointName( urls, null ), null, null)
			);
		
		return new Extension(
			CertExtensions.OID_EXT_CRL_DISTRIBUTION_POINTS,
			ext.getExtensionValue()
			);
	}
	
	public static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";
	
	/**
	 * 
	 * @param length	<0	不受限制
	 * 					=0	- 只能是证书终点
	 * 					>0	- 整数值代表证书链长度
	 */
	public static Extension getBasicConstraints(int length) throws Exception
	{
		// Writes SEQUENCE { BOOLEAN, INTEGER length }, and the BOOLEAN is true on every call. The
		// resulting extension is marked critical.
		DerOutputStream inner = new DerOutputStream();
		
		inner.putBoolean(true);
		// A negative length omits the INTEGER, so no limit is encoded. A length of 0 or more is
		// written as given, e.g. 2 gives SEQUENCE { TRUE, 2 }.
		if (length >= 0)
			inner.putInteger(length);
		DerOutputStream outer = new DerOutputStream();
		
		outer.write(DerValue.tag_Sequence, inner);
		outer.close();
		
		Extension ext = new Extension();
		ext.critical = true;
		ext.oid = OID_BASIC_CONSTRAINTS;
		ext.value = outer.toByteArray();
		
		return ext;
	}
	
	public static final String OID_EXT_KEY_USAGE     = "2.5.29.37";
	
	/**
	 * Extended key usage OIDs indexed by bit position. Bit 0 of the mask passed to getKeyExtUsage
	 * selects element 0 and bit 8 selects element 8, in line with the EXT_USAGE_* flags.
	 */
	private static final ObjectIdentifier[] s_extUsage = { 
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 1 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 2 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 3 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 4 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 5 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 6 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 7 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 8 }),
		ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 9 }),
	};
	
	/**
	 * Key usage bits as they sit in the single byte written by getKeyUsage, most significant bit
	 * first.
	 */
	public static final int USAGE_DIGITAL_SIGNATURE = 0x80;
	public static final int USAGE_NON_REPUDIATION = 0x40;
	public static final int USAGE_KEY_ENCIPHERMENT = 0x20;
	public static final int USAGE_DATA_ENCIPHERMENT = 0x10;
	public static final int USAGE_KEY_AGREEMENT = 0x08;
	public static final int USAGE_KEY_CERT_SIGN = 0x04;
	public static final int USAGE_OFFLINE_CRL_SIGN = 0x02;
	public static final int USAGE_CRL_SIGN = 0x02;
	public static final int USAGE_ENCIPHER_ONLY = 0x01;
	
	/**
	 * Combined masks: USAGE_CLIENT_ALL works out to 0xF0 and USAGE_AUTH_ALL to 0x0F.
	 */
	public static final int USAGE_CLIENT_ALL = ( USAGE_DIGITAL_SIGNATURE 
		| USAGE_NON_REPUDIATION | USAGE_KEY_ENCIPHERMENT | USAGE_DATA_ENCIPHERMENT );
	
	public static final int USAGE_AUTH_ALL = ( USAGE_KEY_AGREEMENT 
			| USAGE_KEY_CERT_SIGN | USAGE_OFFLINE_CRL_SIGN | USAGE_ENCIPHER_ONLY );
	
	public static Extension getKeyUsage(int usage) throws Exception
	{
		DerOutputStream outer = new DerOutputStream();
		
		// Only the low 8 bits of usage survive the byte cast. For example, USAGE_DIGITAL_SIGNATURE
		// | USAGE_KEY_ENCIPHERMENT puts the byte 0xA0 into the BIT STRING.
		outer.putBitString( new byte[] { (byte)usage } );
		
		outer.close();
		
		Extension ext = new Extension();
		
		ext.critical = true;
		ext.oid = OID_KEY_USAGE;
		ext.value = outer.toByteArray();
		
		return ext;
	}
	
	public static Extension getKeyExtUsage(int usage) throws Exception
	{
		DerOutputStream os = new DerOutputStream();
		DerOutputStream tmp = new DerOutputStream();
		
		int i = 0;
		// Walks the mask from its lowest bit, shifting right each round, and writes one OID per
		// set bit in ascending order. For example, 0x0003 writes the entries at index 0 and 1. A
		// mask of zero or less writes an empty SEQUENCE, because the loop never runs.
		while ( usage > 0 )
		{
			if ( (usage & 0x01) > 0 )
			{
				tmp.putOID(s_extUsage[i]);
			}
			
			usage >>>= 1;
			i++;
		}
		
		tmp.close();
		
		os.write(DerValue.tag_Sequence, tmp);
		os.close();
		
		Extension ext = new Extension();
		
		ext.critical = true;
		ext.oid = OID_EXT_KEY_USAGE;
		ext.value = os.toByteArray();
		
		return ext;
	}
	
	/**
	 * Flags for getKeyExtUsage; the bit index of each flag is the s_extUsage index it selects.
	 */
	public static final int EXT_USAGE_SERVER_AUTH = 0x0001;
	public static final int EXT_USAGE_CLIENT_AUTH = 0x0002;
	public static final int EXT_USAGE_CODE_SIGNING = 0x0004;
	public static final int EXT_USAGE_EMAIL_PROTECTION  = 0x0008;
	public static final int EXT_USAGE_IPSEC_ENDSYSTEM = 0x0010;
	public static final int EXT_USAGE_IPSEC_TUNNEL = 0x0020;
	public static final int EXT_USAGE_IPSEC_USER = 0x0040;
	public static final int EXT_USAGE_TIME_STAMPING = 0x0080;
	public static final int EXT_USAGE_OCSP_SIGNING = 0x0100;
	
	public static final String OID_KEY_USAGE = "2.5.29.15";
	
	public static final String OID_EXT_CRL_DISTRIBUTION_POINTS = "2.5.29.31";
	
	public static final String OID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
	public static final String OID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
	
	public static final String OID_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
	
	public CertExtensions() {}
	
	/**
	 * Copies the list's references into the internal list. Later changes to the passed list do not
	 * show here, but the Extension objects themselves are shared.
	 */
	public CertExtensions(List<Extension> list)
	{
		extensions.addAll(list);
	}
	
	public CertExtensions(DerInputStream in) throws Exception
	{
		// Each element is read as an OID, an optional BOOLEAN and then an OCTET STRING.
		DerValue[] exts = in.getSequence(5);
		for (int i = 0; i < exts.length; i++) {
			Extension ext = new Extension();
			DerInputStream extIn = exts[i].toDerInputStream();
			ext.oid = extIn.getOID().toString();
			
			DerValue first = extIn.getDerValue();
			
			// The tag of the second value shows whether a critical flag was encoded. When the flag
			// is absent, critical is false, because DER leaves out the DEFAULT FALSE.
			if (first.tag == DerValue.tag_Boolean)
			{
				ext.critical = first.getBoolean();
				first = extIn.getDerValue();
				ext.value = first.getOctetString();
			}
			else
			{
				ext.critical = false;
				ext.value = first.getOctetString();
			}
			
			extensions.add(ext);
		}
	}
	
	/**
	 * Declared after the constructors, but its initializer runs before any constructor body, so
	 * the constructors can add to it. It keeps insertion order and allows repeated OIDs.
	 */
	private List<Extension> extensions = new ArrayList<Extension>();
	
	/**
	 * Returns a new set on each call, empty when nothing matches, so callers can change it without
	 * touching this object. A repeated OID appears only once in the set.
	 */
	private Set<String> getOIDs(boolean critical)
	{
		Set<String> ret = new HashSet<String>();
		
		int count = extensions.size();
		for ( int i = 0 ; i < count; i++ )
		{
			if ( extensions.get(i).critical == critical )
			{
				ret.add(extensions.get(i).oid);
			}
		}
		
		return ret;
	}
	
	public Set<String> getCriticalExtensionOIDs()
	{
		return getOIDs(true);
	}
	
	public Set<String> getNonCriticalExtensionOIDs()
	{
		return getOIDs(false);
	}
	
	/**
	 * Linear scan that returns the first record with an equal OID, so a later record with a
	 * repeated OID is never found. It returns null when nothing matches.
	 */
	private Extension getExtension(String oid)
	{
		int count = extensions.size();
		for ( int i = 0 ; i < count ; i++ )
		{
			if ( extensions.get(i).oid.equals(oid) )
			{
				return extensions.get(i);
			}
		}
		
		return null;
	}
	
	public byte[] getExtensionValue(String oid)
	{
		Extension ext = getExtension(oid);
		if (ext != null)
			return ext.value;
		else
			return null;
	}
	
	/**
	 * Decodes the stored inner bytes into cls through DerEncoding, or returns null when the OID is
	 * absent.
	 */
	public <T> T getExtension(String oid, Class<T> cls) throws Exception
	{
		Extension ext = getExtension(oid);
		
		if (ext != null) return DerEncoding.decode(ext.value, cls);
		
		return null;
	}
	
	/**
	 * Writes each record as SEQUENCE { OID, optional BOOLEAN, OCTET STRING value }, in list order,
	 * then wraps them all in one outer SEQUENCE.
	 */
	public void encode(OutputStream out, boolean isCertReq) throws Exception
	{
		DerOutputStream extOut = new DerOutputStream();
		
		int len = extensions.size();
		for ( int i = 0 ; i < len ; i++ )
		{
			Extension ext = extensions.get(i);
			
			DerOutputStream dos = new DerOutputStream();
			
			dos.putOID(new ObjectIdentifier(ext.oid));
			
			// The flag is written only when true, because DER leaves out a BOOLEAN equal to its
			// DEFAULT FALSE.
			if ( ext.critical ) dos.putBoolean(ext.critical);
			
			dos.putOctetString(ext.value);
			
			extOut.write(DerValue.tag_Sequence, dos);
		}
		
		// 编码一个 sequence
		
		DerOutputStream seq = new DerOutputStream();
		
		seq.write(DerValue.tag_Sequence, extOut);
		
		DerOutputStream tmp;
		if ( !isCertReq )
		{
			// 在证书签名请求中不需要带特殊的标记，但在正式的证书中，需要
			
			tmp = new DerOutputStream();
			// Explicit context-specific tag [3], constructed, around the SEQUENCE, which is how
			// the extensions field sits inside a certificate's to-be-signed part.
			tmp.write( DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), seq);
		}
		else
		{
			tmp = seq;
		}
		
		out.write(tmp.toByteArray());
	}
	
	/**
	 * Iterates the live list in insertion order, and remove on this iterator changes this object.
	 */
	@Override
	public Iterator<Extension> iterator() { return extensions.iterator(); }
}
