/*
 * An empty Serializable type, with a fixed serialVersionUID for stored seal data.
 */
package cn.torrilin.seal.data;

import java.io.Serializable;

/**
 * 签章对象的附加数据。
 */
public class DataPersister implements Serializable {
	private static final long serialVersionUID = 4985113322563706617L;
}
