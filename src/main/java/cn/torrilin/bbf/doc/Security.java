/*
 * Holds document permission flags for saving, printing, sealing, clearing or removing seals,
 * editing and copying, as a persistable object with a fixed class ID. The flags live only in Java
 * fields: save writes nothing and isDirty always reports false. Loading accepts only a stream
 * whose first variant is unreadable or compares equal to null.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.Variant;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public class Security implements PersistStream, Serializable {

	private static final long serialVersionUID = -1044551415747102669L;

	private boolean savable = true;

	public boolean isSavable() {
		return savable;
	}

	public void setSavable(boolean savable) {
		this.savable = savable;
	}

	public boolean isPrintable() {
		return printable;
	}

	public void setPrintable(boolean printable) {
		this.printable = printable;
	}

	public boolean isSealable() {
		return sealable;
	}

	public void setSealable(boolean sealable) {
		this.sealable = sealable;
	}

	public boolean isSealClearable() {
		return sealClearable;
	}

	public void setSealClearable(boolean sealClearable) {
		this.sealClearable = sealClearable;
	}

	public boolean isSealRemovable() {
		return sealRemovable;
	}

	public void setSealRemovable(boolean sealRemovable) {
		this.sealRemovable = sealRemovable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isCopyable() {
		return copyable;
	}

	public void setCopyable(boolean copyable) {
		this.copyable = copyable;
	}

	/**
	 * Each flag starts true, so a new object permits every action until a setter clears that flag.
	 */
	private boolean printable = true;
	private boolean sealable = true;
	private boolean sealClearable = true;
	private boolean sealRemovable = true;
	private boolean editable = true;
	private boolean copyable = true;


    private static final UUID s_classid =
        UUID.fromString("7D805BC1-12C0-4295-A252-8A331EBAB142");

	public UUID getClassID(){
		return s_classid;
	}

	/**
	 * Writes nothing, so flag values survive only in memory or through Java serialization.
	 */
	public void save(IStream sos, boolean clearDirty) throws IOException{

	}

	public void load(IStream sis) throws IOException{
		Variant v = null;
		try{
			// Any read failure is swallowed and leaves v null, which the check below treats as
			// having no encryption data.
			v = Variant.readFrom(new DataStream(sis));
		}catch(Exception e){}

		// Any value that Variant.equals does not match to null is taken as encryption data, which
		// this class cannot read.
		if (!Variant.equals(v, null))
			throw new IOException("Encryption not implementted.");
	}

	/**
	 * Always false, because save has nothing to write.
	 */
	public boolean isDirty() {
		return false;
	}

}
