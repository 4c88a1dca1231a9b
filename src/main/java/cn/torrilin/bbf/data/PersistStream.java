package cn.torrilin.bbf.data;

import java.io.IOException;
import java.util.UUID;

/**
 * 可以保存到 IStream 并从中加载的对象，仿照 COM 的 IPersistStream。
 */
public interface PersistStream
{
	UUID getClassID();

	/**
	 * @param sos 目标流。
	 * @param clearDirty 保存后是否清除修改标志。
	 */
	void save(IStream sos, boolean clearDirty) throws IOException;

	void load(IStream sis) throws IOException;

	boolean isDirty();
}
