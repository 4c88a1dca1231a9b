/*
 * Wraps a single parent original result row. One constructor parses the row from the stream using
 * the shared metadata; the other builds a new row from an existing one through
 * ParentOriginalResultRow's copying constructor. write delegates serialization to the wrapped row.
 */
package cn.torrilin.ado;

import java.io.IOException;

public class AdtgRowOperationParent {

	// 一个父行操作，包含一个父原始结果行
	private ParentOriginalResultRow parentOriginalResultRow;

	public ParentOriginalResultRow getParentOriginalResultRow() {
		return parentOriginalResultRow;
	}


	public AdtgRowOperationParent(DataInputStream is,AdtgAllMetaInformation adtgAllMetaInformation) throws IOException{
		parentOriginalResultRow = new ParentOriginalResultRow(is,adtgAllMetaInformation);
	}
	
	/**
	 * AdtgAllRowOperations.addRow uses this constructor to base a new row on the first row of the
	 * list.
	 */
	public AdtgRowOperationParent(AdtgRowOperationParent adtgRowOperationParent)
	{
		parentOriginalResultRow = new ParentOriginalResultRow(adtgRowOperationParent.parentOriginalResultRow);
	}

	public void write(DataOutputStream dos) throws Exception {
		
		parentOriginalResultRow.write(dos);
	}

}
