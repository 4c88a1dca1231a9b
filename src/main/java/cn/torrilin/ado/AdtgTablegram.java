package cn.torrilin.ado;

import java.io.IOException;
import java.util.UUID;

/**
 * A whole tablegram. Its sections are read and written in one fixed order: CLSID, header, handler
 * options, meta information, row operations, done token. write() must keep the same order as the
 * constructor.
 */
public class AdtgTablegram {

	/**
	 * This field specifies the CLSID of the handler (the ADTG object that
	 * constructed the Tablegram).
	 */
	private UUID clsid;
	
	/**
	 * This field specifies the information that represents the header of the
	 * Tablegram.
	 */
	private AdtgHeader adtgHeader;
	
	/**
	 * This field specifies the information about the handler.
	 */
	private AdtgHandlerOptions adtgHandlerOptions;
	
	/**
	 * This field specifies the meta information present in the Tablegram.
	 */
	private AdtgAllMetaInformation adtgAllMetaInformation;
	
	/**
	 * This field specifies the row operation information for the Tablegram.
	 */
	private AdtgAllRowOperations adtgAllRowOperations;
	
	/**
	 * This field specifies the end of the Tablegram.
	 */
	private AdtgTokenDone adtgTokenDone;
	
	/**
	 * @return the adtgHeader
	 */
	public AdtgHeader getAdtgHeader() {
		return adtgHeader;
	}

	/**
	 * @return the adtgHandlerOptions
	 */
	public AdtgHandlerOptions getAdtgHandlerOptions() {
		return adtgHandlerOptions;
	}

	/**
	 * @return the adtgAllMetaInformation
	 */
	public AdtgAllMetaInformation getAdtgAllMetaInformation() {
		return adtgAllMetaInformation;
	}

	/**
	 * @return the adtgAllRowOperations
	 */
	public AdtgAllRowOperations getAdtgAllRowOperations() {
		return adtgAllRowOperations;
	}

	/**
	 * @return the adtgTokenDone
	 */
	public AdtgTokenDone getAdtgTokenDone() {
		return adtgTokenDone;
	}

	public AdtgTablegram(DataInputStream dis) throws IOException {
		clsid = dis.readUUID();
		
		adtgHeader = new AdtgHeader(dis);
		
		adtgHandlerOptions = new AdtgHandlerOptions(dis);
		
		adtgAllMetaInformation = new AdtgAllMetaInformation(dis);
		
		// Row operations are parsed after the meta information, because each row's layout (column
		// count, nullability, types, lengths) comes from the column descriptors.
		adtgAllRowOperations = new AdtgAllRowOperations(dis, adtgAllMetaInformation);
		
		adtgTokenDone = new AdtgTokenDone(dis);
	}
	
	/**
	 * Starts from a template tablegram bundled as a classpath resource.
	 */
	public AdtgTablegram() throws IOException {
		this(new DataInputStream(AdtgTablegram.class.getResourceAsStream("/cn/torrilin/ado/seals.dat")));
	}
	
	public int getRowCount() {
		return adtgAllRowOperations.getRowCount();
	}
	
	/**
	 * RowData keeps the list it is given rather than a copy, so set() on the result changes what
	 * write() emits.
	 */
	public RowData getRow(int idx) {
		return new RowData(adtgAllMetaInformation
				.getColumns(), adtgAllRowOperations
				.getRow(idx).getParentOriginalResultRow().getData());
	}
	
	/**
	 * The descriptor's row count is raised along with the appended row, so the written count
	 * matches the rows.
	 */
	public RowData addRow() {
		AdtgResultDescriptor desc = adtgAllMetaInformation.getAdtgResultDescriptor();
		desc.setRowCount(desc.getRowCount() + 1);
		
		return new RowData(adtgAllMetaInformation
				.getColumns(), adtgAllRowOperations
				.addRow().getParentOriginalResultRow().getData());
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(clsid);
		adtgHeader.write(dos);
		adtgHandlerOptions.write(dos);
		adtgAllMetaInformation.write(dos);
		adtgAllRowOperations.write(dos);
		adtgTokenDone.write(dos);
	}
}
