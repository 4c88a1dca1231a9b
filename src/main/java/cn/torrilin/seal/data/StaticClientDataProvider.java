/*
 * Returns the one client-data string given at construction for every getClientData call, whatever
 * identity is asked for; StandardDataObject.verify(String) uses it to check signatures against
 * supplied text. source stays "unknown" unless the two-argument constructor sets it.
 */
package cn.torrilin.seal.data;

public class StaticClientDataProvider implements ClientDataProvider{

	private static final long serialVersionUID = 6223412683800854138L;
	private String clientData;
	public StaticClientDataProvider(String clientData){
		this.clientData=clientData;
	}
	
	@Override
	public String getClientData(String dataIdentity) {
		return this.clientData;
	}
	
	@Override
	public String getName() {
		return "Web client data provider";
	}

	@Override
	public String getVersion() {
		return "1.0.0";
	}
	
	private String source="unknown";

	public StaticClientDataProvider(String clientData,String source){
		this.clientData=clientData;
		this.source = source;
	}
	@Override
	public String getSource() {
		return source;
	}
}
