/*
 * Multiplies an elliptic-curve point by a scalar, given precomputation info.
 */
package cn.torrilin.security.math;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

interface ECMultiplier
{
    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
