package cn.torrilin.security.math;

import java.math.BigInteger;

interface ECMultiplier
{
    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
