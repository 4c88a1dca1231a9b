/*
 * Describes a mark laid over document pages, by default an electronic seal. It holds a type
 * string, the pages it protects, a list of MarkPiece rectangles each on a page, a flow index and a
 * Variant payload. save writes a versioned record in a fixed field order and load reads it back in
 * the same order, so the two must change together. Relative-origin details of the pieces follow as
 * an optional trailing map, written only when some piece has an origin. getSeal turns the payload
 * into a StandardDataObject when the type is eseal.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.SequenceMap;
import cn.torrilin.bbf.datatype.TypedList;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.seal.data.StandardDataObject;
import cn.torrilin.util.ErrorMessages;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ViewMark implements PersistStream, Serializable {
	private static final long serialVersionUID = -6585937000139545585L;

	public static final String ESEAL = "eseal";
	public static final String BOOKMARKS = "bookmark";

	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_GIF = "image/gif";
	public static final String HTML = "text/html";
	
	public ViewMark(){}

	private String type = ESEAL;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private List<MarkPiece> markPieces = new ArrayList<MarkPiece>();
	private TypedList protectedPages = new TypedList(3);

	/**
	 * Index -1 appends a new empty piece and returns it. Other indexes go to List.get, so an
	 * out-of-range index throws.
	 */
	public MarkPiece getMarkPiece(int index) {
		if (index == -1) {
			MarkPiece mp = new MarkPiece();
			this.markPieces.add(mp);
			return mp;
		} else
			return this.markPieces.get(index);
	}

	/**
	 * Index -1 appends the piece; any other index replaces the piece already at that position.
	 */
	public void setMarkPiece(int index, MarkPiece markPiece) {
		if (index == -1) {
			this.markPieces.add(markPiece);
		} else
			this.markPieces.set(index, markPiece);
	}

	/**
	 * Returns the live list, so changes made through it are saved.
	 */
	public TypedList getProtectedPages() {
		return protectedPages;
	}

	public int getMarkPieceCount() {
		return markPieces.size();
	}

	private Variant data;

	public Variant getData() {
		return data;
	}

	public void setData(Variant data) {
		this.data = data;
	}

	private int flowIndex;

	public int getFlowIndex() {
		return flowIndex;
	}

	public void setFlowIndex(int flowIndex) {
		this.flowIndex = flowIndex;
	}

    private static final UUID s_classid =
        UUID.fromString("8DDCE718-B61B-4FA5-8B85-A6F23BB5C397");

    /**
     * The major version sits in the high 16 bits: 0x010000 >> 16 gives 1, which load accepts.
     */
    private static final int VERSION = 0x010000;

	public UUID getClassID(){
		return s_classid;
	}

	/**
	 * Returns null unless the type is eseal and data is set. A string payload is parsed as XML and
	 * a byte payload is loaded as binary; any other variant type fails.
	 */
	public StandardDataObject getSeal() throws Exception{
		if (!ESEAL.equals(type))
			return null;
		if (this.data == null)
			return null;
		StandardDataObject sdo = new StandardDataObject();
		switch (data.getVT()){
		case Variant.VT_BSTR:
			sdo.setXML(data.getStrVal());
			break;
		case Variant.VT_BYTES:
			sdo.loadFrom(data.getBytesVal());
			break;
		default:
			throw new Exception("Unknown eseal data.");
		}
		return sdo;
	}

	public void save(IStream sos, boolean clearDirty) throws IOException {
		DataStream ds = new DataStream(sos);
		ds.write(VERSION);
		ds.write(type);
		ds.write(protectedPages, clearDirty);
		int sz = getMarkPieceCount();
		ds.write(sz);
		for (MarkPiece mp : markPieces) {
			// Each piece is written as page, left, top, width and height, the same order in which
			// load passes the values to the MarkPiece constructor.
			ds.write(mp.getPage());
			ds.write(mp.getLeft());
			ds.write(mp.getTop());
			ds.write(mp.getWidth());
			ds.write(mp.getHeight());
		}
		ds.write(flowIndex);
		(data == null ? new Variant() : data).writeTo(ds, true, clearDirty);
		try{
			// Written last, because load treats a missing or unreadable trailing map as absent.
			saveRelative(ds);
		}catch(Exception e){
			throw new IOException(ErrorMessages.WRITE_RELATIVE, e);
		}
	}
	
	private void saveRelative(DataStream ds) throws Exception{
		boolean relative = false;
		TypedList array = new TypedList(9, markPieces.size());
		// Keeps one entry per piece, empty for pieces without an origin, so on load the entries
		// line up with markPieces by index.
		for(MarkPiece piece: markPieces){
			if (piece.getRelativeOrigin() != null && !piece.getRelativeOrigin().equals("")){
				array.add(SequenceMap.fromObject(piece));
				relative = true;
			}else{
				array.add(new SequenceMap());
			}
		}
		// With no origins, nothing is written and the record ends right after the data variant.
		if (!relative)
			return;
		SequenceMap attr = new SequenceMap();
		attr.add("relativePositions", array);
		ds.write(attr, false);
	}

	public void load(IStream sis)  throws IOException {
		DataStream ds = new DataStream(sis);
		int ver = ds.readLong();
		// For example, 0x020000 gives 2 and is refused, while 0x01FFFF gives 1 and is accepted.
		if (ver >> 16 > 1)
			throw new IOException("High version data.");
		type = ds.readString();
		protectedPages = ds.readArray();
		int count = ds.readLong();
		// Replaces, rather than merges with, any pieces already held.
		markPieces.clear();
		for(int i = count;i > 0; i--){
			markPieces.add(new MarkPiece(
					ds.readLong(),
					ds.readLong(),
					ds.readLong(),
					ds.readLong(),
					ds.readLong()
					));
		}
		flowIndex = ds.readLong();
		data = Variant.readFrom(ds);
		
		TypedList positions = null;
		// Any failure here, including the end of the data or a missing key, ends loading normally
		// with the pieces as already read.
		try{
			SequenceMap map = (SequenceMap)ds.readObject();
			positions = map.get("relativePositions").getListVal();
		}catch(Exception e){
			return;
		}
		// Position i is applied to piece i. If there are more positions than pieces,
		// markPieces.get throws and the error is reported as READ_RELATIVE.
		for(int i = 0; i < positions.size(); ++i){
			Variant position = positions.get(i);
			try{
				((SequenceMap)position.getDispVal()).toObject(markPieces.get(i));
			}catch(Exception e){
				throw new IOException(ErrorMessages.READ_RELATIVE, e);
			}
		}
	}

	/**
	 * Always reports the mark as changed.
	 */
	public boolean isDirty() {
		return true;
	}

}
