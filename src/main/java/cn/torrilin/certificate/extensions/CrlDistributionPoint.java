/*
 * Maps one distribution point entry to DER, with each optional field under its own context tag.
 * The nested class wraps a single point as the CRL distribution points extension, or takes an
 * already encoded extension value.
 */
package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.CrlDistributionPoints;
import cn.torrilin.certificate.DistributionPointName;
import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;
import cn.torrilin.certificate.GeneralName;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.List;

/**
 * 证书吊销列表分发点
 * <h1>
 * RFC 5280
 * </h1>
 * 
 *
 */
@DerObject
public class CrlDistributionPoint {
    /**
     * Context tag 0 combined with the EXPLICIT flag.
     */
    @DerMember(index = 0, optional = true, contextSpecific = DerMember.EXPLICIT | 0)
    private DistributionPointName points;
    /**
     * Context tag 1 with BitString as the tag type; the reason flags stay as raw bytes.
     */
    @DerMember(index = 1, optional = true, contextSpecific = 1, tag = DerValue.tag_BitString)
    private byte[] reasons;
    @DerMember(index = 2, optional = true, contextSpecific = 2)
    private List<GeneralName> crlIssuer;

    /**
     * Adds URLs to the caller's list. A point with no name adds nothing, and reasons and crlIssuer
     * are never read here.
     */
    public void getDistributionURLs(List<String> urls) {
        if (points == null)
            return;
        points.getDistributionURLs(urls);
    }

    public CrlDistributionPoint(DistributionPointName points, byte[] reasons, List<GeneralName> crlIssuer) {
        this.points = points;
        this.reasons = reasons;
        this.crlIssuer = crlIssuer;
    }

    public CrlDistributionPoint() {

    }

    /**
     * CRL distribution points extension (2.5.29.31).
     */
    public static class CrlDistributionPointExtension extends ExtensionT<CrlDistributionPoints> {
        /**
         * Wraps the one point in a new CrlDistributionPoints list.
         */
        public CrlDistributionPointExtension(CrlDistributionPoint point) throws Exception {
            super(Extension.OID_EXT_CRL_DISTRIBUTION_POINTS, new CrlDistributionPoints(point));
        }

        public CrlDistributionPointExtension(byte[] value) throws Exception {
            super(value, Extension.OID_EXT_CRL_DISTRIBUTION_POINTS);
        }
    }

}
