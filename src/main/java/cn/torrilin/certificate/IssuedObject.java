/*
 * Lets objects such as revocation lists report the principal that issued them.
 */
package cn.torrilin.certificate;

import java.security.Principal;

public interface IssuedObject {
    /**
     * 获取签发方（创建者）
     */
    Principal getIssuer();
}
