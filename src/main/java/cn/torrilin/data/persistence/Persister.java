package cn.torrilin.data.persistence;

import java.io.IOException;

/**
 * Persister 用来定义开发者自定义的持久化管理。
 * 
 *
 * @param <E> 持久化后操作的数据对象类型。
 * 
 */
public interface Persister<E> {
	/**
	 * 输出持久化信息。
	 * @param data 需要输出持久化信息的对象。
	 * @param stream 数据输出流。
	 * @throws IOException 需要抛出传播输出错误。
	 */
	public void save(E data, PersistOutputStream stream) throws IOException;
	/**
	 * 从数据输入流中加载持久化输入信息，并构造相应的对象。
	 * @param stream 数据输入流。
	 * @return 构造的对象。
	 * @throws IOException 需要抛出传播输入错误。
	 */
	public E load(PersistInputStream stream) throws IOException;
}
