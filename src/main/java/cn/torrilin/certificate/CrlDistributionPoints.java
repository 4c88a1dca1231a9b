/*
 * Wraps a list of CRL distribution points and gathers their URLs into one list.
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.CrlDistributionPoint;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.ArrayList;
import java.util.List;

@DerObject(isChoice = true)
public class CrlDistributionPoints {

	@DerMember(index = -1)
	private List<CrlDistributionPoint> points;

	public void add(CrlDistributionPoint point) {
		// The list is created on first add, so an empty instance stays with a null list until
		// something is added.
		if (points == null)
			points = new ArrayList<CrlDistributionPoint>();
		points.add(point);
	}

	public CrlDistributionPoints() {
	}

	public CrlDistributionPoints(List<CrlDistributionPoint> points) {
		this.points = points;
	}

	public CrlDistributionPoints(CrlDistributionPoint point) {
		points = new ArrayList<CrlDistributionPoint>();
		points.add(point);
	}

	/**
	 * Each point appends its URLs to the shared list; with no points the result is empty rather
	 * than null.
	 */
	public List<String> getDistributionURLs() {
		List<String> urls = new ArrayList<String>();
		if (points == null)
			return urls;
		for (CrlDistributionPoint p : points)
			p.getDistributionURLs(urls);
		return urls;
	}
}
