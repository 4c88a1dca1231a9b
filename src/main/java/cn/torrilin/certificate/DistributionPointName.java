/*
 * Holds a CRL distribution point name as one of two alternatives: a list of general names under
 * tag [0], or a name relative to the CRL issuer under tag [1].
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.ArrayList;
import java.util.List;

@DerObject(isChoice = true)
public class DistributionPointName {
    @DerMember(index = 0, contextSpecific = 0)
    private List<GeneralName> fullName;

    @DerMember(index = 1, contextSpecific = 1)
    private RelativeDistinguishedName nameRelativeToCrlIssuer;

    /**
     * Appends, in order, the URI of each name in fullName that has one and skips the rest. It adds
     * nothing when fullName is null, and it never reads nameRelativeToCrlIssuer.
     */
    public void getDistributionURLs(List<String> urls) {
        if (fullName == null)
            return;
        for (GeneralName name : fullName) {
            if (name.getUniformResourceIdentifier() != null)
                urls.add(name.getUniformResourceIdentifier());
        }
    }

    public DistributionPointName(List<GeneralName> fullName, RelativeDistinguishedName nameRelativeToCrlIssuer) {
        this.fullName = fullName;
        this.nameRelativeToCrlIssuer = nameRelativeToCrlIssuer;
    }

    public DistributionPointName() {

    }

    /**
     * Each string becomes a GeneralName that has only its URI alternative set.
     */
    public DistributionPointName(String[] points, RelativeDistinguishedName nameRelativeToCrlIssuer) {
        fullName = new ArrayList<GeneralName>();
        for (String point : points) {
            fullName.add(new GeneralName(point));
        }
        this.nameRelativeToCrlIssuer = nameRelativeToCrlIssuer;
    }
}
