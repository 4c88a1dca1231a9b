package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.SequenceMap;
import cn.torrilin.bbf.datatype.TypedList;
import cn.torrilin.bbf.datatype.Variant;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * 类Header。 文档节点的文件头部。
 */
public class Header implements PersistStream, Serializable {

	private static final long serialVersionUID = 7918596664918961836L;

	/**
	 * 版本号。
	 */
	private final int version = 65536;

	/**
	 * 获取当前的版本号。
	 * 
	 * @return 返回版本号。
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * 兼容的版本号列表。
	 */
	private TypedList compatableVersions = new TypedList(Variant.VT_I4);

	/**
	 * 获取兼容的版本列表。
	 * 
	 * @return 当前文档兼容的版本列表。
	 */
	public TypedList getCompatableVersions() {
		return compatableVersions;
	}

	/**
	 * 支持链接的URL。
	 */
	private String supportURL = "";

	/**
	 * 获取支持地址。
	 * 
	 * @return 返回支持地址。
	 */
	public String getSupportURL() {
		return supportURL;
	}

	/***
	 * 设置支持地址。
	 */
	public void setSupportURL(String supportURL) {
		this.supportURL = supportURL;
	}

	/**
	 * 属性集合，用于记录文档属性。
	 */
	private SequenceMap attributes = new SequenceMap();

	/**
	 * 获取属性。
	 * 
	 * @return 返回属性。
	 */
	public SequenceMap getAttributes() {
		return attributes;
	}

	/**
	 * 对象的标识符。
	 */
	private static final UUID s_classid = UUID.fromString("5EE24118-5339-4AB3-AAFB-2FED3835CC34");

	/***
	 * 获取CLSID.
	 * 
	 * @return 返回类CLSID。
	 */
	public UUID getClassID() {
		return s_classid;
	}

	/***
	 * 将对象保存至流.
	 * 
	 * @param sos
	 *            存储流。
	 * @param clearDirty
	 *            清空Dirty标识。
	 */
	public void save(IStream sos, boolean clearDirty) throws IOException {
		DataStream ds = new DataStream(sos);
		ds.write(s_classid);
		ds.write(version);
		ds.write(supportURL);
		ds.write(attributes, clearDirty);
		ds.write(compatableVersions, clearDirty);
	}

	/***
	 * 从流中读入数据。
	 * 
	 * @param sis
	 *            输入流。
	 */
	public void load(IStream sis) throws IOException {
		DataStream ds = new DataStream(sis);
		UUID classid = ds.readUUID();

		if (!s_classid.equals(classid)) {
			// The stream must begin with this class's identifier, or loading stops.
			throw new IOException("CLSID not fit." + classid.toString());
		}

		int ver = (ds.readLong());

		// The upper 16 bits hold the major version. 65536 gives major 1, so 0x20000 is rejected
		// while 0x1FFFF loads.
		if ((ver >> 16) > (version >> 16)) {
			throw new IOException("High version data.");
		}

		supportURL = ds.readString();
		// A UUID sits between supportURL and the attributes. It is read here and discarded.
		ds.readUUID();
		// The attributes and the version list are read straight from sis, after what ds has
		// consumed.
		attributes.load(sis);
		compatableVersions.load(sis);
	}

	/***
	 * 判断是否已经改变，但是还没有写入到流中。
	 * 
	 * @return 返回判断Dirty。
	 */
	public boolean isDirty() {
		// Always true, so BBFDocument.save rewrites the header whenever it has been loaded.
		return true;
	}
}
