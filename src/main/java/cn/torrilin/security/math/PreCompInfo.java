package cn.torrilin.security.math;

/**
 * Interface for classes storing precomputation for multiplication
 * algorithms.
 */
interface PreCompInfo
{
}
