/*
 * Holds a class's DER setting together with either its ordered field mappings or a single method
 * that does the encoding. Which one is present depends on the constructor used and is reported by
 * isUseMethod.
 */
package cn.torrilin.data.ex;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Tag mapping for a class.
 * 
 */
class DerClass implements Iterable<DerField>{

	private DerObject setting;

	private DerField[] fields;

	private boolean useMethod;

	private Method encodeMethod;

	public DerClass(DerObject setting, DerField[] derFields) {
		this.setting = setting;
		this.useMethod = false;
		fields = derFields;
	}

	public DerClass(DerObject setting, Method encodeMethod) {
		this.setting = setting;
		this.useMethod = true;
		this.encodeMethod = encodeMethod;
	}
	
	public boolean isChoice(){
		return setting.isChoice();
	}
	
	public boolean isUseMethod(){
		return useMethod;
	}
	
	/**
	 * Valid only for field-based instances, because fields stays null when the instance is built
	 * from a method.
	 */
	public DerField getField(int index){
		return fields[index];
	}
	
	public int getFieldCount(){
		return fields.length;
	}
	
	public Method getEncodeMethod(){
		return this.encodeMethod;
	}
	
	public DerObject getSetting(){
		return this.setting;
	}

	@Override
	public Iterator<DerField> iterator() {
		return Arrays.asList(this.fields).iterator();
	}
}
