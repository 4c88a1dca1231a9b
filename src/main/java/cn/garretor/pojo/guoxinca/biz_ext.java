/*
 * Declares an empty extension type with no fields or methods.
 */
package cn.garretor.pojo.guoxinca;

public class biz_ext {
	
}
