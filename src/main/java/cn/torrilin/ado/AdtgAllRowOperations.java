/*
 * Holds the data rows of the stream. The constructor reads as many parent row operations as the
 * result descriptor's rowCount, parsing each with the shared metadata, and write emits them in
 * list order. addRow copies the first row, so the list must hold at least one row before it is
 * called.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdtgAllRowOperations {
	/**
	 * 该流包含若干父原始结果行，行数取自结果描述符中的 rowCount。
	 */

	private	List<AdtgRowOperationParent> rows;
	
	public AdtgRowOperationParent getRow(int index)
	{
		return rows.get(index);
	}
	
	public int getRowCount()
	{
		return rows.size();
	}
	
	// 以第一行为模板复制出新行
	public AdtgRowOperationParent addRow()
	{
		// Requires a non-empty list: with no rows, rows.get(0) throws IndexOutOfBoundsException.
		// The new row is appended, and the result descriptor's row count is left unchanged.
		AdtgRowOperationParent row = new AdtgRowOperationParent(rows.get(0)); 
		rows.add(row);
		return row;
	}
	

	public AdtgAllRowOperations(DataInputStream is,AdtgAllMetaInformation adtgAllMetaInformation) throws IOException{
		rows = new ArrayList<AdtgRowOperationParent>();
		// Counts down from rowCount. A count of 0 or a negative value reads no rows.
		for(int i = adtgAllMetaInformation.getAdtgResultDescriptor().getRowCount(); i > 0; i--)
		{
			rows.add(new AdtgRowOperationParent(is,adtgAllMetaInformation));
		}
	}
	public void write(DataOutputStream dos) throws Exception{
		
		for(int i =0 ; i < rows.size(); i ++)
		{
			rows.get(i).write(dos);
		} 

	}
}
