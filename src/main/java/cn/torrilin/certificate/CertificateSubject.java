/*
 * Splits a distinguished-name string into attribute names and values. Values are looked up by
 * name, and the names are kept in their original order.
 */
package cn.torrilin.certificate;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateSubject {
	public static final String ID_SUBJECT = "CN";
	public static final String ID_ORGANIZATION = "O";
	
	private Map<String, String> subject;
	private List<String> names;

	public CertificateSubject(Principal p) {
		this(p.toString());
	}

	public CertificateSubject(String source) {
		// Splits on commas that have no backslash before them and lie outside double quotes, so
		// "CN=test, O=\"Org, Ltd\"" yields two pieces, with the quotes kept in the value.
		String[] pairs = source.split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		subject = new HashMap<String, String>(pairs.length);
		this.names = new ArrayList<String>(pairs.length);
		for (String piece : pairs) {
			String[] pair = piece.split("=", 2);
			String name = pair[0].trim();
			// If a name repeats, the map keeps the later value while names lists it twice; a piece
			// without '=' throws ArrayIndexOutOfBoundsException.
			subject.put(name, pair[1].trim());
			this.names.add(name);
		}
	}

	public String get(String id) {
		return subject.get(id);
	}
	
	
	public static String get(Principal p, String id) {
		return new CertificateSubject(p).get(id);
	}

	public List<String> getNames()
	{
		return names;
	}
}
