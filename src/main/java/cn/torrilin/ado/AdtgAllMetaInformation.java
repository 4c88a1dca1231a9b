/*
 * Reads the metadata block of the stream as one unit and writes it back in the same order. The
 * order is the result descriptor, then the record-set context, then one table descriptor per table
 * count, then one column descriptor per total column count. All of these are read from the same
 * DataInputStream. The counts in the result descriptor decide how many table and column
 * descriptors are read, so the result descriptor must be parsed first.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdtgAllMetaInformation {
	/**
	 * 所有的 metadataTokens（结果描述符、记录集上下文、表描述符和列描述符）都被视为一个实体。
	 */

	private AdtgResultDescriptor adtgResultDescriptor;
	private AdtgRecordSetContext adtgRecordSetContext;
	private List<AdtgTableDescriptor> tables;
	private List<AdtgColumnDescriptorParent> columns;
	
	public List<AdtgColumnDescriptorParent> getColumns()
	{
		return columns;
	}

	public List<AdtgTableDescriptor> getTables() {
		return tables;
	}

	public AdtgResultDescriptor getAdtgResultDescriptor() {
		return adtgResultDescriptor;
	}

	public AdtgRecordSetContext getAdtgRecordSetContext() {
		return adtgRecordSetContext;
	}

	public AdtgAllMetaInformation(DataInputStream is) throws IOException{
		adtgResultDescriptor = new AdtgResultDescriptor(is);
		adtgRecordSetContext = new AdtgRecordSetContext(is);
		tables = new ArrayList<AdtgTableDescriptor>();
		// The loop bound comes from the result descriptor read just above. A table count of 0
		// reads no table descriptors and leaves the list empty.
		for(int i = 0 ; i< adtgResultDescriptor.getTableCount(); i++)
		{
			tables.add(new AdtgTableDescriptor(is));
		}
		

		columns = new ArrayList<AdtgColumnDescriptorParent>();
		// Column descriptors follow the table descriptors directly, so both loops must stay in
		// this order. A column descriptor of an unsupported kind makes its constructor throw,
		// which aborts the whole read.
		for(int i = 0 ; i< adtgResultDescriptor.getTotalColumnsCount(); i++)
		{
			columns.add(new AdtgColumnDescriptorParent(is));
		}
	}

	public void write(DataOutputStream dos) throws Exception{
		adtgResultDescriptor.write(dos);
		adtgRecordSetContext.write(dos);
		// Write uses the list sizes, but the result descriptor written above still carries the
		// counts it was read with. Both must agree for the output to be read back the same way.
		for(int i = 0 ; i<tables.size(); i++)
		{
			tables.get(i).write(dos);
		}
		for(int i = 0 ; i<columns.size(); i++)
		{
			columns.get(i).write(dos);
		}

	}

}
