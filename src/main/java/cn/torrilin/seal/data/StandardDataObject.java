/*
 * Carries the data of one electronic seal or hand signature and moves it between three forms: a
 * length-prefixed binary block (write/read, wrapped by saveAs/loadFrom with optional bzip2 and
 * Base64), an XML text built by reflection against a bundled template (getXML/setXML), and a
 * signed state. sign() signs the client text from the ClientDataProvider and then the serialized
 * seal or picture, and verify() checks the same pieces in that order. signType decides throughout
 * whether sealInfo or tempSignInfo is the active part. The XML helpers map each template element
 * to a get or set method of the same name on the object being read or filled.
 */
package cn.torrilin.seal.data;

import org.itadaki.bzip2.BZip2OutputStream;
import cn.torrilin.ado.DataOutputStream;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.crypto.IPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandardDataObject implements Serializable {
	
	private static final long serialVersionUID = -2995291644061389180L;
	
	public static final int ESEAL_VERIFY_STATUS_OFFLINE_SUCCESS = 0;
	public static final int ESEAL_VERIFY_STATUS_OFFLINE_FAIL = 1;
	public static final int ESEAL_VERIFY_STATUS_ONLINE_SUCCESS = 2;
	public static final int ESEAL_VERIFY_STATUS_ONLINE_FAIL = 3;
	
	public static final int ESEAL_VERIFY_STATUS_ONLINE_FALSE = 4;
	public static final int ESEAL_VERIFY_STATUS_NETWORK_FAIL = 5;
	public static final int ESEAL_VERIFY_STATUS_OTHER_FAIL = 6;
	
	
	/**
	 * Starts both search positions at zero, the start of aspXML and of the template text.
	 */
	public static StringBuilder buildStandardXML(Node textNode,String aspXML,StringBuilder formatsb)
	{
		return buildStandardXML(textNode,aspXML,formatsb,0,0);
	}
	/**
	 * Copies each typed value out of aspXML into the raw template text in formatsb, so the
	 * template's own layout survives. For each element child with a dt:dt attribute, it finds the
	 * next closing tag for that name at or after dataIndex. It takes the text between the
	 * preceding '>' and that tag as the value and inserts it just before the next matching closing
	 * tag in formatsb at or after fromMatIndex. Untyped elements are descended into; the recursion
	 * gets copies of both indices, so positions advanced inside a nested element are not carried
	 * back to this level.
	 */
	public static StringBuilder buildStandardXML(Node textNode,String aspXML,StringBuilder formatsb,int dataIndex,int fromMatIndex)
	{
		NodeList children = textNode.getChildNodes();
		int len = children.getLength();
		for (int i = 0; i < len; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = child.getNodeName();
				String vartypestr = ((Element) child).getAttribute("dt:dt");
				if (vartypestr==null || vartypestr.equals(""))
					buildStandardXML(child,aspXML,formatsb,dataIndex,fromMatIndex);
				else
				{
					String endsign="</"+name+">";
					int begin=-1,end=-1;
					// If no closing tag is found, the element is skipped and formatsb is left as
					// it is.
					if (-1!=(end=aspXML.indexOf(endsign,dataIndex)))
					{
						// Moving past this closing tag lets a later element with the same name
						// pick up its own value rather than this one.
						dataIndex=end+1;
						// For aspXML holding '>x</a>' with '>' at 2 and '</a>' at 4, begin is 2,
						// end is 4, and substring(3, 4) gives 'x'.
						begin=aspXML.lastIndexOf(">",end);
						
						int lastfmtindex =formatsb.indexOf(endsign,fromMatIndex);
						formatsb.insert(lastfmtindex,aspXML.substring(begin+1,end));
						// end-begin is the inserted length plus one, so the next search starts
						// beyond the value just inserted; in the example above it moves two
						// characters.
						fromMatIndex = lastfmtindex + (end-begin);
						
					}
				}
			}
		}
		return formatsb;
	}
	
	/**
	 * Fills the text of every typed element in the template from the object by reflection: an
	 * element named N calls the public no-argument method getN. Untyped elements recurse into the
	 * object that getter returns, and typed ones get Variant.toString of the value under the dt:dt
	 * type. A missing getter makes getMethod throw, and a null returned for an untyped element
	 * fails at getClass in the recursive call.
	 */
	public static void buildXML(Object object,Node textNode) throws Exception
	{
		NodeList children = textNode.getChildNodes();
		Class<?> clz=object.getClass();
		int len = children.getLength();
		for (int i = 0; i < len; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = child.getNodeName();
				String vartypestr = ((Element) child).getAttribute("dt:dt");
				if (vartypestr==null || vartypestr.equals(""))
				{
					Method setString=clz.getMethod("get"+name);
					Object subobj=setString.invoke(object);
					buildXML(subobj,child);
				}
				else 
				{
					Method setString=clz.getMethod("get"+name);
					Object strobj=setString.invoke(object);
					child.setTextContent(Variant.toString(vartypestr,strobj));
				}
			}
		}
	}	

	
	/**
	 * Reverse of buildXML. It walks the data node's element children and finds, for each, the
	 * template element of the same name to learn its dt:dt type. Typed values are parsed into a
	 * Variant and passed to setN, whose parameter class is the Variant's data type. Untyped
	 * elements recurse into the object from getN, with the template element as the new format
	 * node.
	 */
	public static void loadXML(Object object,Node fmtNode,Node textNode) throws Exception
	{
		NodeList fmtsChildren = fmtNode.getChildNodes();
		NodeList children = textNode.getChildNodes();
		Class<?> clz=object.getClass();
		int len = children.getLength();
		int fmtlen=fmtsChildren.getLength();
		// fmtindex only moves forward across the loop, so data elements must come in the same
		// order as in the template; template elements in between are skipped.
		int fmtindex=0;
		for (int i = 0; i < len; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = child.getNodeName();
				//Scanning for formatNodes
				Node fmtchild = fmtsChildren.item(fmtindex);
				// The index check runs right after each step, so running off the end of the
				// template throws, naming the element, before a null node is examined.
				while((fmtchild.getNodeType()!=Node.ELEMENT_NODE) ||(!fmtchild.getNodeName().equals(name)) )
				{
					fmtchild = fmtsChildren.item(++fmtindex);
					if (fmtindex >= fmtlen)
						throw new Exception("Data node not found in format: "+name);
				}
				
				String vartypestr = ((Element) fmtchild).getAttribute("dt:dt");
				if (vartypestr==null || vartypestr.equals(""))
				{
					Method setString=clz.getMethod("get"+name);
					Object subobj=setString.invoke(object);
					loadXML(subobj,fmtchild,child);
				}
				else 
				{
					Variant v=new Variant(vartypestr,child.getTextContent());
					Method setString=clz.getMethod("set"+name,new Class[]{v.getDataType()});
					setString.invoke(object,new Object[]{v.getValue()});
				}
				
			}
		}
	}

	public static final int OBJECT_VERSION_2_0=0x01000000;
	public static final int OBJECT_VERSION_3_0=0x01010000;
	public static final int OBJECT_VERSION_3_1=0x01020000;
	public static final int SIGN_TYPE_SEAL = 0;
	public static final int SIGN_TYPE_SIGN = 1;

	public static final int SAVE_FORMAT_STRING=0;
	public static final int SAVE_FORMAT_ARRAY=1;
	public static final int SAVE_FORMAT_COMPRESS=0x00010000;
	public static final int SAVE_FORMAT_MASK=0x0000ffff;
	
	/**
	 * SIGN_TYPE_SIGN makes read and write use tempSignInfo; any other value uses sealInfo.
	 */
	private int signType;
	private boolean dataValid;
	private String dataIdentity;
	private ClientDataProvider clientDataProvider;
	private DataPersister extraData;
	private SealInfo sealInfo;
	private SigningInfo signSealInfo;
	private TempSign tempSignInfo;
	/**
	 * Written at the head of the body by write and replaced by read; read does not compare it with
	 * the OBJECT_VERSION constants.
	 */
	private int version;
	
	/**
	 * The sub-objects are created here so their getters return objects on a new instance; the
	 * client data provider and identity stay null until set.
	 */
	public StandardDataObject()
	{
		extraData=new DataPersister();
		sealInfo=new SealInfo();
		signSealInfo=new SigningInfo();
		tempSignInfo=new TempSign();
		version = OBJECT_VERSION_3_1;
	}
	
	public ClientDataProvider getClientDataProvider() {
		return clientDataProvider;
	}
	
	public String getDataIdentity()
	{
		return dataIdentity;
	}

	public boolean getDataValid() {
		return dataValid;
	}

	public DataPersister getExtraData() {
		return extraData;
	}

	/**
	 * Only SIGN_TYPE_SEAL returns the seal's picture; any other sign type returns the
	 * hand-signature picture.
	 */
	public PictureObject getPicture()
	{
		if (signType == SIGN_TYPE_SEAL)
			return sealInfo.getPictureObject();
		else
			return tempSignInfo.getPictureObject();
	}

	public SealInfo getSealInfo() {
		return sealInfo;
	}

	public SigningInfo getSignSealInfo() {
		return signSealInfo;
	}

	public int getSignType() {
		return signType;
	}

	public TempSign getTempSignInfo() {
		return tempSignInfo;
	}

	/**
	 * Produces the XML in two passes. The template is parsed, filled by buildXML and serialized
	 * without a declaration into aspXML; then buildStandardXML splices the values into the raw
	 * template text so its original formatting is kept.
	 */
	public String getXML() throws Exception
	{
		String formatRsrc=null;
		if (this.signType==SIGN_TYPE_SEAL)
			formatRsrc="/cn/torrilin/resource/stdsealformat.xml";
		else
			formatRsrc="/cn/torrilin/resource/handsignformat.xml";

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder =null;
		docBuilder = docBuilderFactory.newDocumentBuilder();
		// The template resource is read twice, once here as a DOM and once below as raw bytes, so
		// both views start from the same text.
		Document doc = docBuilder.parse(getClass().getResourceAsStream(formatRsrc));
		Element fmt = doc.getDocumentElement();
		buildXML(this,fmt);
		
        TransformerFactory transFactory = TransformerFactory.newInstance();        
        Transformer transformer = transFactory.newTransformer();
        StringWriter buffer=new StringWriter();
        transformer.setOutputProperty("omit-xml-declaration","yes");

        transformer.transform(new DOMSource(fmt), new StreamResult(buffer));
        String aspXML=buffer.toString();
        InputStream fmts=getClass().getResourceAsStream(formatRsrc);
        byte[] bFmt=fmts.readAllBytes();
        fmts.close();
        StringBuilder formatsb=new StringBuilder(new String(bFmt,"UTF-8"));
        
        // indexOf finds the '?' of '?>'; adding 3 removes the declaration and the one character
        // after it, so the template is expected to start with a declaration followed by a single
        // line-break character.
        formatsb=formatsb.delete(0, formatsb.indexOf("?>")+3);
        
		return buildStandardXML(fmt,aspXML,formatsb).toString();

	}
	
	/**
	 * Accepts a byte array or a Base64 string; any other type throws before decoding.
	 */
	public void loadFrom(Object array) throws IOException {
		
		//Here we detect whether the array data is compressed.
		byte[] dt;
		if (array instanceof byte[])
			dt=(byte[])array;
		else if (array instanceof String)
			dt=Base64.decode((String)array);
		else
			throw new IOException("Invalid SDO data.");
		// If decompress throws, the bytes are used as they are, so both compressed and
		// uncompressed output of saveAs load through this path.
		try{
			dt=SealInfo.decompress(dt);}
		catch(Exception e){}
		DataStream dst = new DataStream(new ByteArrayStream(dt));
		read(dst);
	}

	/**
	 * Reads the block written by write: length prefix, version and valid flag, then, only when
	 * valid, identity, signing info, sign type and either the hand-signature or the seal part.
	 */
	public void read(DataStream dst) throws IOException {
		int pos = dst.getStream().seek(1, 0);
		int length = dst.readLong();
		this.version = dst.readLong();
		dataValid = dst.readBoolean();
		if (dataValid) {
			dataIdentity = dst.readOld();
			
			signSealInfo.read(dst);
			
			signType = dst.readLong();
			if (signType==SIGN_TYPE_SIGN)
				tempSignInfo.read(dst);
			else
				sealInfo.read(dst);
		}
		// The length prefix counts its own 4 bytes, so pos + length is the end of the block; a
		// 40-byte body carries 44 and ends 44 past pos. Any unread trailing bytes are skipped, so
		// the stream is left at the next block.
		int pos2 = dst.getStream().seek(1, 0);
		if (pos + length != pos2) {
			dst.getStream().seek(1, pos + length - pos2);
		} 
	}
	
	/**
	 * format joins a low part with the compress flag: SAVE_FORMAT_ARRAY | SAVE_FORMAT_COMPRESS
	 * (0x10001) returns compressed bytes as a byte array, while 0 returns an uncompressed Base64
	 * string. Any low part other than SAVE_FORMAT_ARRAY yields Base64.
	 */
	public Object saveAs(int format) throws IOException
	{
		DataStream dst = new DataStream();
		write(dst);
		byte[] data = dst.getAllData();
		
		if ((format&SAVE_FORMAT_COMPRESS)>0)
		{
			//We compress the data
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream actualStream = new DataOutputStream(baos);
			// The uncompressed length goes into baos before the bzip2 stream appends to the same
			// buffer, so it precedes the compressed data.
			actualStream.write(data.length);
			BZip2OutputStream bz=new BZip2OutputStream(baos);
			bz.write(data);
			// finish and close flush the compressed stream into baos before its bytes are taken.
			bz.finish();
			bz.close();
			data=baos.toByteArray();
			
		}
		format&=SAVE_FORMAT_MASK;
		if (format==SAVE_FORMAT_ARRAY)
			return data;
		else
			return Base64.encode(data);
	}

	public void setClientDataProvider(ClientDataProvider clientDataProvider) {
		this.clientDataProvider = clientDataProvider;
	}

	public void setDataIdentity(String dataIdentity) {
		this.dataIdentity = dataIdentity;
	}
	
	public void setDataValid(boolean dataValid) {
		this.dataValid = dataValid;
	}

	public void setSignType(int signType) {
		this.signType = signType;
	}

	/**
	 * Loads fields from caller XML laid out like the bundled sdoformat template, which supplies
	 * the dt:dt types that loadXML uses to convert each value.
	 */
	public void setXML(String xml) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// the caller's XML must not pull in external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder =null;
		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document fmt = docBuilder.parse(getClass().getResourceAsStream("/cn/torrilin/resource/sdoformat.xml"));
		
		Element fmtNode = fmt.getDocumentElement();

		Document doc = docBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Element data = doc.getDocumentElement();
		loadXML(this,fmtNode,data);
		
	}

	/**
	 * Requires a client data provider. The text it returns for dataIdentity is signed first into
	 * the extra signature with the active part's certificate. The signing signature is then set
	 * empty, which sends verify down the verifySerial path. Last, the serialized seal info or
	 * picture is signed into the signer verify message.
	 */
	public void sign(IPrivateKey key) throws Exception
	{
		SecureAgent agent = new SecureAgentImpl();
		String toSign = clientDataProvider.getClientData(dataIdentity);
		String aspXML = signType==SIGN_TYPE_SEAL?this.sealInfo.getCertificate():tempSignInfo.getCertificate();
		signSealInfo.setExtraSignature(agent.sign(getSealId(), toSign,
				key, aspXML));

		signSealInfo.setSigningSignature("");
		Calendar c = Calendar.getInstance();
		signSealInfo.setSignTime(c.getTime());
		signSealInfo.setStatus(0);
		// Marks the object valid; verify requires this, and write includes the signed fields only
		// when it is set.
		this.dataValid = true;
		if (signType==SIGN_TYPE_SEAL)
			signSealInfo.setSignerSealVerifyMsg(agent.sign(getSealId(), signSealInfo.saveAsString(this.getSealInfo()),key,aspXML));
		else
			signSealInfo.setSignerSealVerifyMsg(agent.sign(getSealId(), signSealInfo.saveAsString(this.tempSignInfo.getPictureObject()), key,aspXML));
		
	}

	/**
	 * Key for signing and verifying: for a seal, its id and title joined by '_', so id A1 and
	 * title T give 'A1_T'; every hand signature uses 'temp'.
	 */
	private String getSealId() {
		if (signType==SIGN_TYPE_SEAL)
			return sealInfo.getSealId() + "_" + sealInfo.getTitle();
		else
			return "temp";
	}

	/**
	 * Checks, in order, the valid flag and the extra signature over the client text. It then
	 * checks either the stored signing signature against getXML(), when one is present, or the
	 * serialized seal or picture through verifySerial. Each failure throws with the cause
	 * attached.
	 */
	public void verify() throws Exception {
		if (SignatureLogger.s_publicLogger == null) {
			SignatureLogger.s_publicLogger = new SignatureLogger();
		}
		if (!this.dataValid)
			throw new Exception("本签章已经失效。");
		
		SecureAgent secureAgent = new SecureAgentImpl();
		try {
			//verify raw
			secureAgent.verify(getSealId(), this.clientDataProvider.getClientData(dataIdentity),this.signSealInfo.getExtraSignature());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("原文验证失败。",ex);
		}

		Exception ex=null;
		String serfia = signSealInfo.getSigningSignature();

		if (serfia != null && serfia.length() != 0)
		{
			// The stored signature is blanked while getXML runs and restored before any failure is
			// rethrown, so the object ends as it was either way.
			signSealInfo.setSigningSignature("");
			try {
				secureAgent.verify(getSealId(), getXML(),serfia);
			} catch (Exception e) {
				ex=e;
			}
			signSealInfo.setSigningSignature(serfia);
			if (ex!=null)
				throw new Exception("印章遭到篡改。",ex);
			
		}

		else verifySerial(secureAgent);
		
		
	}

	/**
	 * 验证一个带有原文的签章数据。 当签章已经成型时调用此方法来验证。
	 * 
	 * @param toVerify
	 *            待验证的签章原文。
	 * @throws Exception
	 *             验证失败。
	 */
	public void verify(String toVerify) throws Exception {
		// The static provider replaces any earlier one and stays set after this call returns.
		ClientDataProvider dp=new StaticClientDataProvider(toVerify);
		this.setClientDataProvider(dp);

		verify();
	}
	
	/**
	 * Checks the signer verify message against the same serialization that sign used: the whole
	 * seal info for seals, only the picture for hand signatures.
	 */
	private void verifySerial(SecureAgent secureAgent) throws Exception
	{
		if (signType==SIGN_TYPE_SEAL)
			secureAgent.verify(getSealId(), signSealInfo.saveAsString(this.sealInfo),signSealInfo.getSignerSealVerifyMsg());
		else
			secureAgent.verify(getSealId(), signSealInfo.saveAsString(this.tempSignInfo.getPictureObject()), signSealInfo.getSignerSealVerifyMsg());
		
	}
	
	/**
	 * Fields go to a separate stream first so the total length can be written ahead of them; the
	 * prefix adds 4 for itself, matching the end check in read.
	 */
	public void write(DataStream dst) throws IOException {
		DataStream es = new DataStream();
		es.write(version);
		es.write(dataValid);
		if (dataValid) {
			es.writeOld(dataIdentity);
			
			signSealInfo.write(es);
			
			es.write(this.signType);
			
			// Only one of the two parts is stored, chosen by signType, and read uses the same test
			// to pick it.
			if(signType==SIGN_TYPE_SIGN)tempSignInfo.write(es);
			else
				sealInfo.write(es);
		}
		byte[] data = es.getAllData();
		dst.write(data.length + 4);
		dst.getStream().write(data);
	}

	/**
	 * Mixes in only the part selected by signType, as equals does, so objects that differ only in
	 * the inactive part hash alike; clientDataProvider and extraData are left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataIdentity == null) ? 0 : dataIdentity.hashCode());
		result = prime * result + (dataValid ? 1231 : 1237);
		result = prime * result + ((signType != SIGN_TYPE_SEAL || sealInfo == null) ? 0 : sealInfo.hashCode());
		result = prime * result + ((signSealInfo == null) ? 0 : signSealInfo.hashCode());
		result = prime * result + signType;
		result = prime * result + ((signType == SIGN_TYPE_SEAL || tempSignInfo == null) ? 0 : tempSignInfo.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StandardDataObject other = (StandardDataObject) obj;
		if (version != other.version)
			return false;
		if (dataIdentity == null) {
			if (other.dataIdentity != null)
				return false;
		} else if (!dataIdentity.equals(other.dataIdentity))
			return false;
		if (dataValid != other.dataValid)
			return false;
		if (signType != other.signType)
			return false;
		if (signType == SIGN_TYPE_SEAL) {
			if (sealInfo == null) {
				if (other.sealInfo != null)
					return false;
			} else if (!sealInfo.equals(other.sealInfo))
				return false;
		}
		else{
			if (tempSignInfo == null) {
				if (other.tempSignInfo != null)
					return false;
			} else if (!tempSignInfo.equals(other.tempSignInfo))
				return false;
		}
		if (signSealInfo == null) {
			if (other.signSealInfo != null)
				return false;
		} else if (!signSealInfo.equals(other.signSealInfo))
			return false;
		return true;
	}
}
