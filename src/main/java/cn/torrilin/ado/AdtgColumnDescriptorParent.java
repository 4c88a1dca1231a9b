/*
 * Parses a parent column descriptor through the common parser, then throws IOException for a
 * chapter column (DBTYPE_HCHAPTER) or for any descriptor whose presence map has the
 * calculation-info bit set.
 */
package cn.torrilin.ado;

import java.io.IOException;

public class AdtgColumnDescriptorParent extends AdtgColumnDescriptorCommon {
	/**
	 * 该流包含一个父列描述符。
	 */

	public AdtgColumnDescriptorParent(DataInputStream is) throws IOException {
		super(is);
		
		// 不支持章节列（DBTYPE_HCHAPTER）和计算列
		if(getAdtgColumnDBTYPE() == Variant.DBTYPE_HCHAPTER){
			throw new IOException("DBTYPE_HCHAPTER not support.");
		}
		if((getAdtgColumnDescriptorPresenceMap()&AdtgColumnDescriptorCommon.fCalculationInfo)>0)
		{
			throw new IOException("CalculationInfo not support.");
		}

	}

}
