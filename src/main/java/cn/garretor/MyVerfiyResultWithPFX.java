package cn.garretor;

/**
 * 以 PFX 签章的验证，与 MyVerfiyResult 相同。
 */
public class MyVerfiyResultWithPFX extends MyVerfiyResult {
}
