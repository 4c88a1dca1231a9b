/*
 * Holds a distinguished name as a list of RDNs in encoded order. Parsing text reverses the order,
 * and printing reverses it back.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.ArrayList;
import java.util.List;

/**
 * X.501 Name ::= CHOICE { rdnSequence }. The text form lists the RDNs from the
 * last to the first, as RFC 4514 does ("CN=..,O=..,C=CN").
 */
@DerObject(isChoice = true)
public class Name {
	@DerMember(index = 0)
	private List<RelativeDistinguishedName> rdns;

	public Name() {
	}

	/**
	 * Each comma-separated piece is inserted at the front, so "CN=a,O=b,C=CN" is stored as [C, O,
	 * CN].
	 */
	public Name(String dn, PrincipalName names) throws Exception {
		rdns = new ArrayList<RelativeDistinguishedName>();
		for (String piece : dn.split(",")) {
			rdns.add(0, new RelativeDistinguishedName(piece, names));
		}
	}

	/**
	 * Walks from the last RDN to the first to restore text order, joining them with ", ".
	 */
	public String toString(PrincipalName names) {
		StringBuilder sb = new StringBuilder();
		for (int i = rdns.size() - 1; i >= 0; i--) {
			sb.append(rdns.get(i).toString(names));
			if (i > 0) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares RDN lists element by element, so the same RDNs in a different order are not
		// equal.
		return obj instanceof Name && rdns.equals(((Name) obj).rdns);
	}

	@Override
	public int hashCode() {
		return rdns.hashCode();
	}
}
