package cn.torrilin.certificate;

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
    @DerMember(index = 0, optional = true)
    private DistributionPointName points;
    @DerMember(index = 1, optional = true)
    private byte[] reasons;
    @DerMember(index = 2, optional = true)
    private List<GeneralName> crlIssuer;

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

}
