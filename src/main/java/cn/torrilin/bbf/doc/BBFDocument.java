/*
 * Presents a document stored in a DataStorage tree. The "Header" and "Security" streams are loaded
 * on first request and cached. Three LazyArrays cover the "ViewMarks" child streams and the "Data"
 * and "ViewSet" child storages, building each element on first access and caching it. save writes
 * cached dirty parts back into the storage and, when given a stream, also serializes the whole
 * storage. load swaps in a new storage and drops every cache. getType and verify read page data
 * and marks through these arrays.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.datatype.DataStorage;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.TypedList;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.bbf.page.Page;
import cn.torrilin.bbf.seal.DataProviderFactory;
import cn.torrilin.image.ImageUtils;
import cn.torrilin.image.VirtualImage;
import cn.torrilin.seal.data.StandardDataObject;
import cn.torrilin.util.UuidUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 类BBFDocument。
 */
public class BBFDocument implements PersistStream, Serializable {
	/***
	 * 文档类型 绘制类型
	 */
	public static final String TYPE_BBF20 = "bbf";
	/***
	 * 文档类型 表单图像类型
	 */
	public static final String TYPE_FORM = "bcf";
	
	/***
	 * 文档类型 空白文档。
	 */
	public static final String TYPE_EMPTY = "empty";

	private static final long serialVersionUID = -3208360291325440037L;

	/**
	 * 文件的版本号。
	 */
	public static final int version = 16842752;

	private DataStorage stg;

	/**
	 * 创建用于服务端服务器签章的XML数据。
	 * 
	 * @deprecated
	 * @return 返回创建的XML数据。
	 * @throws Exception
	 *             创建出错时。
	 */
	@Deprecated
	public String createSummaryXML(TypedList protectedPages) throws Exception {
		// The provider's client data is trimmed by 4 characters at the front and 2 at the end, so
		// a result shorter than 6 characters makes substring throw.
		DataProviderFactory factory = new DataProviderFactory(this);
		String full = factory.getDataProvider(protectedPages).getClientData(null);
		return full.substring(4, full.length() - 2);
	}

	/**
	 * 获取文件类型。
	 * 
	 * @return 文件类型。
	 */
	public String getType() {

		
		// With no page data the type is empty. A failure reading page 0's attributes gives the
		// form type. Only a string ContentType exactly equal to "bbf" gives the bbf type;
		// everything else also gives the form type.
		if (getDataCount() == 0)
			return TYPE_EMPTY;

		Variant ctype;

		try {
			ctype = getPageData(0).getContent().getAttributes().get("ContentType");

		} catch (Exception e) {

			return TYPE_FORM;
		}
		try {
			if (ctype != null && ctype.getVT() == Variant.VT_BSTR && ctype.getStrVal().equals(TYPE_BBF20))
				return TYPE_BBF20;
		} catch (Exception e) {

		}

		return TYPE_FORM;
	}

	/**
	 * 校验文档的真实性。
	 * 
	 * @return 返回与本文档有关的标记和印章校验结果。
	 */
	public List<StandardDataObject> verify() throws Exception {
		// Non-bbf documents give null here, not an empty list.
		if (!TYPE_BBF20.equals(this.getType()))
			return null;

		DataProviderFactory factory = new DataProviderFactory(this);
		List<StandardDataObject> sdos = new ArrayList<StandardDataObject>(getMarkCount());
		for (int i = 0; i < getMarkCount(); i++) {
			ViewMark mark = this.getViewMark(i);
			StandardDataObject sdo = mark.getSeal();

			// Marks without a seal are skipped and do not appear in the result.
			if (sdo == null)
				continue;

			TypedList protectedPages = mark.getProtectedPages();

			// Each seal gets a provider limited to its own mark's protected pages before it is
			// checked.
			sdo.setClientDataProvider(factory.getDataProvider(protectedPages));
			try {
				sdo.verify();
			} catch (Exception e) {
				// 校验失败时只返回该印章，并标记为数据无效。
				sdo.setDataValid(false);
				// The first failure drops the seals already collected and stops the loop, so later
				// marks are not checked and the result holds only the failing seal.
				sdos.clear();
				sdos.add(sdo);
				return sdos;
			}

			sdos.add(sdo);
		}
		return sdos;
	}

	/**
	 * 获取包含所有页的表。
	 * 
	 * @return 返回所有页索引的链表。
	 */
	public TypedList getAllPages() {
		// Holds the page-data indices as ints; with three pages the list is [0, 1, 2]. A failed
		// add is printed and skipped.
		TypedList list = new TypedList(Variant.VT_I4);
		for (int i = 0; i < this.getDataCount(); i++)
			try {
				list.add(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return list;
	}

	/**
	 * 表头部信息。
	 */
	private Header header = null;

	/**
	 * 获取文件头信息。会自动加载，无需刷新。
	 * 
	 * @return 返回头信息。
	 */
	public Header getHeader() throws Exception {
		// Cached after the first call; an empty Header stream yields a default Header without
		// calling load.
		if (header != null)
			return header;
		// 当前节点如果没有，自动创建。
		PersistStream ps = stg.get("Header", "stream+ensure");

		Header t = new Header();
		if (((DataStream) ps).getStream().available() > 0)
			t.load(((DataStream) ps).getStream());

		return header = t;
	}

	/**
	 * 表示安全性信息。
	 */
	private Security security = null;

	/**
	 * 获取文档安全信息。
	 * 
	 * @return 返回。
	 * @throws Exception
	 *             当出错时。
	 */
	public Security getSecurity() throws Exception {
		if (security != null)
			return security;
		// 当前节点如果没有，自动创建。
		PersistStream ps = stg.get("Security", "stream+ensure");

		Security t = new Security();
		// load runs even on an empty stream, unlike the available() check in getHeader.
		t.load(((DataStream) ps).getStream());

		return security = t;
	}

	/**
	 * 标记数组。
	 */
	private LazyArray<ViewMark> marks;

	/**
	 * 页内容数组。
	 */
	private LazyArray<PageData> pageDatas;

	/**
	 * 页视图数组。
	 */
	private LazyArray<PageView> pageViews;

	/**
	 * 延迟加载的数组。 主要适用于对象和数据流全部存储在一个对象之中的。
	 * 
	 * @param <E>
	 *            元素的数据类型。
	 */
	private class LazyArray<E> implements Serializable {
		private static final long serialVersionUID = 5108758218393069565L;

		/**
		 * 本地维护的链表。
		 */
		private List<E> list = new ArrayList<E>();

		/**
		 * 根节点。
		 */
		private DataStorage root;

		/**
		 * 数组名称。
		 */
		private String name;

		/**
		 * Resolved from root on first use and then reused; "storage+ensure" is passed so the node
		 * is created if it is missing.
		 */
		private DataStorage myStorage;

		/**
		 * 子节点是否为数据流。如果为流，则读取流。如果为Storage，自动为Storage等。
		 */
		private boolean stream;

		/**
		 * 实现类。 子元素的类型。
		 */
		private Class<? extends E> impl;

		/**
		 * 构造。
		 * 
		 * @param implClass
		 *            实现类为class的类。
		 * @param rootStorage
		 *            根节点。
		 * @param arrayName
		 *            数组的名称。
		 * @param isStream
		 *            是否为数据流。
		 */
		private LazyArray(Class<? extends E> implClass, DataStorage rootStorage, String arrayName, boolean isStream) {
			// Nothing touches the storage here, so building the three arrays writes nothing until
			// an element or the size is requested.
			root = rootStorage;
			name = arrayName;

			stream = isStream;
			this.impl = implClass;
		}

		private DataStorage getMyStorage() throws Exception {
			if (myStorage == null)
				myStorage = (DataStorage) root.get(name, "storage+ensure");

			return myStorage;
		}

		/**
		 * 获取链表中元素的个数。
		 * 
		 * @return 返回链表中元素的个数。当错误时返回0。
		 */
		public int size() {
			// Counts children in the storage, not cached elements, so elements that were never
			// loaded are still counted; any error gives 0.
			try {
				return getMyStorage().size();
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * 获取某一个索引处的元素。
		 * 
		 * @param index
		 *            索引。值为-1时，表示创建新的元素。
		 * @throws Exception
		 */
		@SuppressWarnings("unchecked")
		public E get(int index) throws Exception {

			// A cached element is returned as the same instance; empty slots and indices past the
			// cache fall through and are built from storage.
			if (index >= 0 && index < list.size()) {
				E e = list.get(index);

				if (e != null)
					return e;
			}
			Object data;
			DataStorage stg = getMyStorage();

			if (index == -1) {
				// A new child gets a random Base64 UUID name and is a stream or a storage
				// according to the stream flag.
				data = stream ? stg.createStream(UuidUtil.generateBase64()) : stg.createStorage(UuidUtil.generateBase64());
			} else {
				data = stg.getSubStorage(index);
				if (stream && (!(data instanceof DataStream))) {
					throw new Exception("Not stream for child.");
				} else if ((!stream) && (!(data instanceof DataStorage))) {
					throw new Exception("Not storage for child.");
				}
			}
			E e = (E) null;
			if (stream) {
				// Stream elements need a no-argument constructor and are loaded from the reset
				// child stream, except new ones (-1), which start empty. Storage elements are
				// built by reflection from a constructor taking a DataStorage.
				e = (E) impl.newInstance();
				if (index != -1) {
					DataStream stm = (DataStream) data;
					stm.reset();
					((PersistStream) e).load(stm.getStream());
				}
			} else
				e = impl.getConstructor(DataStorage.class).newInstance(data);

			// The new element is placed at list index storage size minus 1, padding with nulls
			// first; with 3 children before creation the storage now has 4 and the element lands
			// at index 3.
			if (index == -1) {
				while (list.size() < (getMyStorage().size() - 1))
					list.add(null);

				list.add(e);
				return e;
			}

			// Pads with nulls so the element can be stored at its own index; a cache of size 1
			// asked for index 4 grows to 5 slots.
			while (list.size() <= index)
				list.add(null);
			list.set(index, e);

			return e;
		}

		/**
		 * 移除某一索引处的元素。
		 * 
		 * @param index
		 *            索引。
		 */
		public void removeAt(int index) throws Exception {
			DataStorage ds = getMyStorage();
			// Removes the child named at that position, then shifts the cache the same way so that
			// cached indices keep matching storage positions.
			ds.remove(ds.getName(index));

			if (index >= 0 && index < list.size())
				list.remove(index);
		}

		/**
		 * 保存到流中。
		 * 
		 * @param clearDirty
		 *            是否要清除。
		 * @throws Exception
		 *             保存出错时。
		 */
		public void save(boolean clearDirty) throws Exception {

			// Visits only elements already cached, and saves only the dirty ones; elements never
			// loaded stay as they are in storage.
			int i;
			int count = list.size();
			for (i = 0; i < count; i++) {
				E e = list.get(i);

				if (e == null)
					continue;

				PersistStream ps = (PersistStream) e;

				if (ps.isDirty()) {
					if (stream) {
						DataStorage ds = getMyStorage();
						DataStream stm;
						// Writes into the existing child stream at position i, or creates one
						// named "stream" plus i when the storage has fewer children; the stream is
						// reset before writing.
						if (ds.size() > i)
							stm = (DataStream) ds.getSubStorage(i);
						else
							stm = ds.createStream("stream"+i);
						stm.reset();
						ps.save(stm.getStream(), clearDirty);
					} else
						ps.save(null, clearDirty);
				}
			}
		}
	}

	/**
	 * 通过某个DataStorage构造。
	 */
	public BBFDocument(DataStorage storage) {
		stg = storage;

		// Marks are kept as child streams; page data and views are kept as child storages.
		marks = new LazyArray<ViewMark>(ViewMark.class, storage, "ViewMarks", true);
		pageDatas = new LazyArray<PageData>(PageData.class, storage, "Data", false);
		pageViews = new LazyArray<PageView>(PageView.class, storage, "ViewSet", false);
	}

	/**
	 * 无参构造。
	 */
	public BBFDocument() {
		this(new DataStorage());
	}

	/**
	 * 移交底层存储的数据管理所有权。<br/>
	 * <b>确保没有其它的地方在使用本对象。</b>
	 * 
	 * @throws Exception
	 *             移交失败时。
	 */
	public void handsOffStorage() throws Exception {
		stg.handsOffStorage();
	}

	/***
	 * 获取某一个索引位置的ViewMark。
	 * 
	 * @param index
	 *            索引。值为-1时创建新的ViewMark。
	 * @return 返回该索引处的ViewMark。
	 * @throws Exception
	 *             各种异常。
	 */
	public ViewMark getViewMark(int index) throws Exception {
		return marks.get(index);
	}

	/***
	 * 获取某一个索引位置的PageData。
	 * 
	 * @param index
	 *            索引。值为-1时创建新的PageData。
	 * @return 返回该索引处的PageData。
	 * @throws Exception
	 *             各种异常。
	 */
	public PageData getPageData(int index) throws Exception {
		return pageDatas.get(index);
	}

	/***
	 * 获取某一个索引位置的PageView。
	 * 
	 * @param index
	 *            索引。值为-1时创建新的PageView。
	 * @return 返回该索引处的PageView。
	 * @throws Exception
	 *             各种异常。
	 */
	public PageView getPageView(int index) throws Exception {
		return pageViews.get(index);
	}

	/**
	 * Pairs the data and the view at the same index; with -1 each array creates its own new
	 * element.
	 */
	public Page getPage(int index) throws Exception{
		PageData pd = getPageData(index);
		
		return new Page(pd, getPageView(index));
	}
	
	/**
	 * 移除View。
	 * 
	 * @param index
	 *            索引。
	 */
	public void removePageView(int index) throws Exception {
		// Only the view is removed; the matching PageData stays, so getViewCount and getDataCount
		// can differ afterwards.
		pageViews.removeAt(index);
	}

	/**
	 * 移除PageData。
	 * 
	 * @param index
	 *            索引号。
	 */
	public void removePageData(int index) throws Exception {
		pageDatas.removeAt(index);
	}

	/**
	 * 移除印章标记。
	 * 
	 * @param index
	 *            索引号。
	 * @throws Exception
	 */
	public void removeViewMark(int index) throws Exception {
		marks.removeAt(index);
	}

	/***
	 * 获取加盖印章及印刷章标记总数。
	 * 
	 * @return 返回总数。
	 */
	public int getMarkCount() {
		return marks.size();
	}

	/***
	 * 获取当前含有的数据页的个数。
	 * 
	 * @return 返回当前含有的数据的页数，即PageData的总数。
	 */
	public int getDataCount() {
		return pageDatas.size();
	}

	/***
	 * 获取当前含有的视图页的个数。
	 * 
	 * @return 返回视图总数。
	 */
	public int getViewCount() {
		return pageViews.size();
	}

	/**
	 * 对象类的标识符。
	 */
	public static final UUID s_classid = UUID.fromString("C4DDBC18-C272-4EF4-8582-093AE0CB2284");

	/**
	 * 获取类ID。
	 * 
	 * @return 返回类的ID。
	 */
	public UUID getClassID() {
		return s_classid;
	}

	/**
	 * 保存该对象。
	 * 
	 * @param sos
	 *            流。为null时只写入底层存储。
	 * @param clearDirty
	 *            是否要清除DIRTY。
	 */
	public void save(IStream sos, boolean clearDirty) throws IOException {
		// Header and Security are written only if they were loaded and are dirty, each into a
		// reset stream.
		if (header != null && header.isDirty()) {
			DataStream stm;

			try {
				stm = (DataStream) stg.get("Header", "stream+ensure");
			} catch (Exception e) {
				throw new IOException(e);
			}

			stm.reset();
			header.save(stm.getStream(), clearDirty);
		}

		if (security != null && security.isDirty()) {
			DataStream stm;

			try {
				stm = (DataStream) stg.get("Security", "stream+ensure");
			} catch (Exception e) {
				throw new IOException(e);
			}

			stm.reset();
			security.save(stm.getStream(), clearDirty);
		}

		// Any failure while saving the three arrays is wrapped in an IOException.
		try {
			marks.save(clearDirty);
			pageDatas.save(clearDirty);
			pageViews.save(clearDirty);
		} catch (Exception e) {
			throw new IOException(e);
		}

		// With a null stream only the in-memory storage is updated; otherwise the storage is
		// compressed and then serialized.
		if (sos != null) {
			stg.compress();
			stg.save(sos, clearDirty);
		}
	}

	/**
	 * 加载数据。
	 * 
	 * @param sis
	 *            流。
	 */
	public void load(IStream sis) throws IOException {
		// The new storage is filled before stg is replaced, so a load that throws leaves the
		// previous storage and caches in place.
		DataStorage storage = new DataStorage();
		storage.load(sis);

		stg = storage;

		marks = new LazyArray<ViewMark>(ViewMark.class, storage, "ViewMarks", true);
		pageDatas = new LazyArray<PageData>(PageData.class, storage, "Data", false);
		pageViews = new LazyArray<PageView>(PageView.class, storage, "ViewSet", false);
		// Cleared so that the next getHeader or getSecurity reads from the new storage.
		header = null;
		security = null;
	}

	/**
	 * 判断对象是否还有未保存的改变。
	 * 
	 * @return 返回对象是否还有未保存的改变。
	 */
	public boolean isDirty() {
		// Reports unsaved changes unconditionally.
		return true;
	}

	/**
	 * 从图片创建。
	 * 
	 * @param image
	 *            图片对象。
	 * @param dpi
	 *            图片分辨率。
	 * @throws Exception
	 */
	public Page addPage(VirtualImage image, int dpi) throws Exception {
		return new Page(image, this, dpi);
	}

	/**
	 * 从图片创建，分辨率为96。
	 * 
	 * @param image
	 *            图片对象。
	 * @throws Exception
	 */
	public Page addPage(VirtualImage image) throws Exception {
		return addPage(image, 96);
	}

	/**
	 * 从图片创建。
	 * 
	 * @param image
	 *            输入流。
	 * @param dpi
	 *            图片分辨率。
	 * @throws Exception
	 */
	public Page addPage(InputStream image, int dpi) throws Exception {
		// The stream is decoded into an image through the image factory before the page is built.
		return new Page(ImageUtils.getImageFactory().newInstance(image), this, dpi);
	}

	/**
	 * 从图片创建，分辨率为96。
	 * 
	 * @param image
	 *            输入流。
	 * @throws Exception
	 */
	public Page addPage(InputStream image) throws Exception {
		return addPage(image, 96);
	}

	 
	/**
	 * 创建表单模板文档。
	 * 
	 * @param templateId
	 *            表单唯一标识。
	 * @param template
	 *            表单模板数据。
	 * @return 返回创建的文档。
	 * @throws Exception
	 */
	public static BBFDocument newFormFile(String templateId, byte[] template) throws Exception {
		// Creates only a page view, with no page data, so getType on the result returns the empty
		// type because getDataCount is 0.
		BBFDocument doc = new BBFDocument();
		PageView view = doc.getPageView(-1);
		// The template bytes go into the view's content stream, the id is stored as the "TypeID"
		// attribute, and the content type is set to the form type.
		view.getContent().getStream().write(template);
		view.getAttributes().add("TypeID", new Variant(templateId));
		view.setContentType(TYPE_FORM);
		return doc;
	}

}
