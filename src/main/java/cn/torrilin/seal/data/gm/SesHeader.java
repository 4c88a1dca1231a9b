/*
 * Seal header whose id, version and vid start at fixed defaults; SesSealInfo's full constructor
 * creates it, and it offers only getters.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

@DerObject
public class SesHeader {
	@DerMember(index = 0, tag = DerValue.tag_IA5String)
	private String id = "ES";
	@DerMember(index = 1)
	private int version = 8;
	@DerMember(index = 2, tag = DerValue.tag_IA5String)
	private String vid = "bbeseals";
	public String getId(){
		return id;
	}
	public int getVersion(){
		return version;
	}
	public String getVid(){
		return vid;
	}
}
