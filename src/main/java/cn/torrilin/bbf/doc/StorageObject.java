/*
 * Base class for storage-backed document parts. It wraps a DataStorage held in stg and forwards
 * lookups, enumeration, removal, iteration and the class ID to it. Besides the storage's own
 * children, it keeps a lazily loaded SequenceMap, the unnamed map, in a child stream named by
 * extraName. stg is never assigned here, so it must be set before any method is called. save
 * writes the unnamed map back when it has changed and then saves stg, and isDirty combines both.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.bbf.datatype.DataStorage;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.bbf.datatype.SequenceMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.UUID;

abstract class StorageObject implements PersistStream, Iterable<DataStorage.ChildEntry>, Serializable {
	private static final long serialVersionUID = -2473221249817668207L;
	
	protected DataStorage stg;
	private SequenceMap unnamed;
	private String extraName;
	
	public DataStream getContent() throws Exception{
		return (DataStream)stg.get("Content", "stream+ensure");
	}
	
	/**
	 * Loads the map once and then caches it. A failing lookup removes the extraName entry, and a
	 * stream that fails to parse is removed and yields an empty map, so callers always get a
	 * usable map.
	 */
	protected SequenceMap getUnnamed(){
		if (unnamed != null)
			return unnamed;
		DataStream ds = null;
		try{
			ds = (DataStream)stg.get(extraName, "stream+ensure");
		}catch(Exception e1){
			stg.remove(extraName);
		}
		SequenceMap map = new SequenceMap();
		if (ds != null){
			ds.reset();
			try{
				map.load(ds.getStream());
			}catch(IOException e){
				stg.remove(extraName);
				map.removeAll();
			}
		}
		this.unnamed = map;
		return map;
	}
	
	public StorageObject(String extraName){
		this.extraName = extraName;
	}
	
	public PersistStream get(String name, String mode) throws Exception{
		return stg.get(name, mode);
	}
	
	public int size(){
		return stg.size();
	}
	
	public String getName(int index){
		return stg.getName(index);
	}

	public PersistStream getSubStorage(int index){
		return stg.getSubStorage(index);
	}
	
	public boolean contains(String name){
		return stg.contains(name);
	}
	
	public void remove(String name){
		stg.remove(name);
	}
	
	public void removeAll(){
		stg.removeAll();
	}

	public UUID getClassID(){
		return stg.getClassID();
	}

	/**
	 * The unnamed map is written into its stream before stg is saved, so that stream is current
	 * when stg writes out. If stm is null, only that write-back happens.
	 */
	public void save(IStream stm, boolean clearDirty) throws IOException{
		if (unnamed != null && unnamed.isDirty()){
			DataStream ds = null;
			try{
				ds = (DataStream)stg.get(extraName, "stream+ensure");
			}catch(Exception e1){
				// Unlike getUnnamed, a failing lookup here becomes an IOException instead of
				// removing the entry.
				throw new IOException(e1);
			}
			ds.reset();
			unnamed.save(ds.getStream(), clearDirty);
		}
		if (stm != null)
			stg.save(stm, clearDirty);
	}

	public void load(IStream stm)  throws IOException{
		throw new IOException("Not implemented.");
	}
	public boolean isDirty() {
		if (stg.isDirty())
			return true;
		// A map that was never loaded cannot have changed, so in that case only stg decides.
		if (unnamed != null)
			return unnamed.isDirty();
		return false;
	}
	
	public Iterator<DataStorage.ChildEntry> iterator() {
		return stg.iterator();
	}

}
