/*
 * Holds a version 4 form made of a type, a nested components map and an optional list of
 * compatible versions, with the fields marked for Gson. It converts to and from an XML document
 * whose children are type, version, compatible_version, bz and cpt4, with the components written
 * through DataAdapter. It can be built from a stream, a parsed document or the first page of a
 * BBFDocument. getProtectedString gives a text form of the type and components with all whitespace
 * and control characters removed.
 */
package cn.torrilin.bbf.form;

import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.bbf.doc.BBFDocument;

import com.google.gson.annotations.Expose;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FormData4{
	
	public FormData4(String type, Map<String, Object> components, List<String> compatibleVersions){
		this.type = type;
		this.components = components;
		this.compatibleVersions = compatibleVersions;
	}

	public FormData4(String type, Map<String, Object> components){
		this.type = type;
		this.components = components;
	}
	
	@Expose
	private String version = "4.0";
	@Expose
	private Map<String, Object> components;
	@Expose
	private String type;
	@Expose
	private List<String> compatibleVersions;

	
	//去掉控制字符和空白, 用于签名验证的一致性.
	private static Pattern FILTER_PATTERN = Pattern.compile("[\\x00-\\x20]");
	
	/**
	 * For example, type "t" with components holding b=2 and a="x y" gives "t:{a:xy,b:2}". Spaces
	 * inside string values are removed too.
	 */
	public String getProtectedString(){
		StringBuffer strbuffer = new StringBuffer(type);
		strbuffer.append(":");
		DataAdapter.toString(components,strbuffer);
		return FILTER_PATTERN.matcher(strbuffer).replaceAll("");
	}
	
	public static final String NODE_TOP = "xml";
	public static final String NODE_TYPE = "type";
	public static final String NODE_VERSION = "version";
	public static final String NODE_COMPATIBLE_VERSION = "compatible_version";
	public static final String NODE_REMARKS = "bz";
	public static final String NODE_COMPONENTS = "cpt4";
	
	/**
	 * version is written as held, which is 4.0 unless it was loaded from XML.
	 */
	public Document toXML(){
		Element root = new Element(NODE_TOP);
		Document doc = new Document(root);
		
		root.addContent(new Element(NODE_TYPE).setText(type));
		root.addContent(new Element(NODE_VERSION).setText(version));
		if(compatibleVersions != null){
			Element elementCompatibleVersions = new Element(NODE_COMPATIBLE_VERSION);
			root.addContent(elementCompatibleVersions);
			for(String ver : compatibleVersions){
				// Each version becomes an empty element named ver_ followed by the version, so 1.2
				// gives ver_1.2.
				elementCompatibleVersions.addContent(new Element("ver_"+ver));
			}
		}
		// bz is always written empty, and init never reads it.
		root.addContent(new Element(NODE_REMARKS));
		
		Element elementsCpt = new Element(NODE_COMPONENTS);
		root.addContent(elementsCpt);
		elementsCpt.addContent(DataAdapter.toXML(components));
		return doc;
	}
	
	public FormData4(){}

	/**
	 * Any parse failure is reported as a NotVersion4Exception wrapping the cause.
	 */
	public FormData4(InputStream is) throws NotVersion4Exception{
		Document xmldoc = null;
		try{
			xmldoc = createBuilder().build(is);
		}catch(Exception e){
			throw new NotVersion4Exception(e);
		}
		init(xmldoc);
	}

	//不解析外部实体, 防止XXE.
	private static SAXBuilder createBuilder(){
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		return builder;
	}
	
	private void init(Document xmldoc) throws NotVersion4Exception{
		Element root = xmldoc.getRootElement();
		Element compatibleElement = root.getChild(NODE_COMPONENTS);
		// A missing cpt4 child marks the document as not version 4.
		if (compatibleElement == null)
			throw new NotVersion4Exception();
		type = root.getChildText(NODE_TYPE);
		version = root.getChildText(NODE_VERSION);
		// Without a compatible_version element, the list is empty rather than null.
		List<String> arryList = new ArrayList<String>();
		Element cp = root.getChild(NODE_COMPATIBLE_VERSION);
		if (cp != null) {
			for (Object c : cp.getChildren()) {
				if (!(c instanceof Element))
					continue;
				// substring(4) strips the four-character ver_ prefix that toXML adds.
				arryList.add(((Element) c).getName().substring(4));
			}
		}
		compatibleVersions = arryList;
		
		// If cpt4 has several element children, the last one wins; if it has none, components
		// stays as it was.
		for (Object child : compatibleElement.getChildren()) {
			if (!(child instanceof Element))
				continue;
			components = (Map<String, Object>) DataAdapter.fromXML((Element)child);
		}
	}
	
	public FormData4(Document xmldoc) throws NotVersion4Exception{
		init(xmldoc);
	}

	public FormData4(BBFDocument doc) throws Exception{
		DataStream stream = doc.getPageData(0).getContent();
		Variant ctype = stream.getAttributes().get("ContentType");
		// Only a string ContentType equal to TYPE_BBF20 is rejected; a missing or different value
		// goes on to XML parsing.
		if (ctype != null && ctype.getVT() == Variant.VT_BSTR && ctype.getStrVal()
				.equals(BBFDocument.TYPE_BBF20))
			throw new NotVersion4Exception("这是BBF2.0版本的文件。");
		// Parses all the data in page 0's content stream with the same builder as the stream
		// constructor.
		Document xmldoc = createBuilder().build(new ByteArrayInputStream(stream.getAllData()));
		init(xmldoc);
	}
	
}
