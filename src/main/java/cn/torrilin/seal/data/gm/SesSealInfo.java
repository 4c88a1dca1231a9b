/*
 * Seal content that the issuer signs: header, seal ID, properties, picture and extensions, encoded
 * in that order; SealToSign wraps it for signing.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.Extension;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.List;

@DerObject
public class SesSealInfo {
	@DerMember(index = 0)
	private SesHeader header;
	@DerMember(index = 1, tag = DerValue.tag_IA5String)
	private String esID;
	@DerMember(index = 2)
	private SesPropertyInfo property;
	@DerMember(index = 3)
	private SesPictureInfo picture;
	@DerMember(index = 4)
	private List<Extension> extDatas;
	public SesHeader getHeader(){
		return header;
	}
	public String getEsID() {
		return esID;
	}
	public SesPropertyInfo getProperty(){
		return property;
	}
	public SesPictureInfo getPicture(){
		return picture;
	}
	/**
	 * Compares each extension's id string with oid and returns the value of the first match, or
	 * null when nothing matches; an empty list also gives null.
	 */
	public byte [] getExtensionData(String oid){
		for(Extension e : extDatas) {
			if(e.getExtensionId().toString().equals(oid))
				return e.getExtensionValue();
		}
		return null;
	}
	public SesSealInfo(){}
	public SesSealInfo(String esID, SesPropertyInfo property, SesPictureInfo picture, List<Extension> extDatas){
		// A new header supplies the default id, version and vid.
		header = new SesHeader();
		this.esID = esID;
		this.property = property;
		this.picture = picture;
		this.extDatas = extDatas;
	}
}
