/*
 * Holds an ordered list of uniquely named persistable children and saves them recursively. Names
 * are matched with equals, so lookup is case-sensitive and linear. save writes the raw version
 * bytes, then the count and each name and child through a DataStream over the target stream; load
 * reads the same layout back. The dirty flag records changes to this level's list, and isDirty
 * also asks every child.
 */
package cn.torrilin.bbf.datatype;

import cn.torrilin.bbf.data.IStream;
import cn.torrilin.bbf.data.PersistStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 存储树，仿照 COM 的 IStorage：有序的命名子项，每个子项是 DataStream 或 DataStorage。
 * 保存格式：版本 01 00 00 00，子项个数，然后每个子项为名称、CLSID 和子项本身。
 */
public class DataStorage implements PersistStream, Iterable<DataStorage.ChildEntry>, Serializable
{
	private static final long serialVersionUID = 5396385390409171528L;

	public static class ChildEntry implements Serializable
	{
		private static final long serialVersionUID = -3150871286787516742L;

		private String name;
		private PersistStream value;

		private ChildEntry(String name, PersistStream value)
		{
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Class ID that getClassID returns for every instance.
	 */
	private static final UUID s_classid = UUID.fromString("9795CA67-52A4-4D7B-B2B5-7955671AEDC8");

	private List<ChildEntry> children = new ArrayList<ChildEntry>();
	private boolean dirty = false;

	private int indexOf(String name)
	{
		for( int i = 0; i < children.size(); i++ )
		{
			if( children.get(i).name.equals(name) )
				return i;
		}
		return -1;
	}

	/**
	 * 取得子项。
	 * @param mode "stream+ensure" 或 "storage+ensure"：不存在时创建该类的子项；存在但是另一类时出错。
	 */
	public PersistStream get(String name, String mode) throws IOException
	{
		// Any mode not starting with "storage" means a stream. Without the "+ensure" suffix, a
		// missing child yields null.
		boolean storage = mode.startsWith("storage");
		int index = indexOf(name);
		if( index < 0 )
		{
			if( !mode.endsWith("+ensure") )
				return null;
			return storage ? createStorage(name) : createStream(name);
		}
		PersistStream ps = children.get(index).value;
		// An existing child of the other kind is an error; it is not replaced.
		if( storage != (ps instanceof DataStorage) )
			throw new IOException("\"" + name + "\" is not a " + (storage ? "storage" : "stream") + ".");
		return ps;
	}

	private void put(String name, PersistStream value)
	{
		int index = indexOf(name);
		// Putting an existing name again replaces that child in its old position, keeping the
		// order that save writes.
		if( index < 0 )
			children.add(new ChildEntry(name, value));
		else
			children.set(index, new ChildEntry(name, value));
		dirty = true;
	}

	/**
	 * Replaces any existing child of that name, of either kind, with an empty stream;
	 * createStorage does the same with an empty storage.
	 */
	public DataStream createStream(String name)
	{
		DataStream ds = new DataStream();
		put(name, ds);
		return ds;
	}

	public DataStorage createStorage(String name)
	{
		DataStorage stg = new DataStorage();
		put(name, stg);
		return stg;
	}

	public int size()
	{
		return children.size();
	}

	public String getName(int index)
	{
		return children.get(index).name;
	}

	public PersistStream getSubStorage(int index)
	{
		return children.get(index).value;
	}

	public boolean contains(String name)
	{
		return indexOf(name) >= 0;
	}

	public void remove(String name)
	{
		int index = indexOf(name);
		if( index >= 0 )
		{
			children.remove(index);
			dirty = true;
		}
	}

	public void removeAll()
	{
		children.clear();
		// Marks the storage dirty even when it was already empty.
		dirty = true;
	}

	/**
	 * 标记所有下级的 DataStream 在保存时压缩。
	 */
	public void compress()
	{
		// Recurses into sub-storages, treating every child that is not a DataStream as a
		// DataStorage.
		for( ChildEntry e : children )
		{
			if( e.value instanceof DataStream )
				((DataStream)e.value).compress();
			else
				((DataStorage)e.value).compress();
		}
	}

	/**
	 * 交出底层数据的所有权。本实现的数据都在内存中，无需处理。
	 */
	public void handsOffStorage()
	{
	}

	@Override
	public Iterator<ChildEntry> iterator()
	{
		return children.iterator();
	}

	@Override
	public UUID getClassID()
	{
		return s_classid;
	}

	@Override
	public void save(IStream sos, boolean clearDirty) throws IOException
	{
		byte[] version = {1,0,0,0};
		sos.write(version);

		DataStream dos = new DataStream(sos);
		dos.write(children.size());
		for( ChildEntry e : children )
		{
			dos.write(e.name);
			// Passes clearDirty down, so saving clears flags through the whole subtree or leaves
			// them all.
			dos.write(e.value, clearDirty);
		}

		if( clearDirty )
			dirty = false;
	}

	@Override
	public void load(IStream sis) throws IOException
	{
		byte[] version = new byte[4];
		if( sis.read(version) != version.length )
			throw new IOException("End of stream reached.");
		// Only the first version byte is checked.
		if( version[0] != 1 )
			throw new IOException("Version not supported.");

		// Children are cleared before reading, so a failure partway through leaves only the
		// children read so far.
		children.clear();
		DataStream dis = new DataStream(sis);
		// A count of zero or less loads no children.
		for( int count = dis.readLong(); count > 0; count-- )
		{
			String name = dis.readString();
			try
			{
				children.add(new ChildEntry(name, dis.readObject()));
			}
			catch( IOException e )
			{
				throw e;
			}
			catch( Exception e )
			{
				// Any other failure is wrapped with the name of the child being read.
				throw new IOException("Fail to read \"" + name + "\".", e);
			}
		}
		dirty = false;
	}

	@Override
	public boolean isDirty()
	{
		// Dirty when this list changed or when any child reports changes.
		if( dirty )
			return true;
		for( ChildEntry e : children )
		{
			if( e.value.isDirty() )
				return true;
		}
		return false;
	}
}
