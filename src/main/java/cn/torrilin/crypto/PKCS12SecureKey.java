package cn.torrilin.crypto;

import cn.torrilin.data.ObjectIdentifier;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 定义 PKCS#12 的保护密钥模式
 */
class PKCS12SecureKey extends SecureKey {
    /**
     * Bytes of derived key material: 24 for the 3DES name and 5 for the 40-bit RC2 name.
     */
    private int keySize;
    private String alg = null;
    //template of kdf ID
    final static int CIPHER_KEY = 0x01;
    /**
     * Each purpose ID fills all 64 bytes of the D block in derive, so the same password and salt
     * yield different material for key, IV and MAC key.
     */
    final static int CIPHER_IV  = 0x02;
    final static int MAC_KEY = 0x03;

    /**
     * 由密码短语生成保护密钥，默认算法为3DES，IC为2000
     * @param passwd
     * @throws Exception
     */
    PKCS12SecureKey(Object passwd, ICryptoProvider provider) throws Exception {
        // Defaults to the 3DES name, a random salt (null is passed) and 2000 hash iterations.
        this("pbeWithSHAAnd3-KeyTripleDES-CBC", passwd, provider, null, 2000);
    }

    /**
     * 产生一个PKCS#12安全密钥
     * @param alg 算法定义
     * @param passwd 密码
     * @param provider 算法提供商
     * @param saltIn 盐值，为 null 时随机生成
     * @param ic IC值
     */
    PKCS12SecureKey(String alg, Object passwd, ICryptoProvider provider,
            byte[] saltIn, int ic) throws Exception {
        // The password may be null (treated as no characters), a String or a char[]; a char[] is
        // used as given, and any other type throws.
        char[] passwdData = null;
        if(passwd==null) {
            passwdData = new char[0];
        } else if(passwd instanceof String) {
            passwdData = ((String) passwd).toCharArray();
        } else if(passwd instanceof char[]) {
            passwdData = (char[]) passwd;
        } else {
            throw new Exception("Invalid password for PKCS#12.");
        }
        // Only these two names are accepted; any other throws before a salt is generated or a key
        // derived.
        if(alg.equals("pbeWithSHAAnd3-KeyTripleDES-CBC")) {
            keySize = 24;
        } else if(alg.equals("pbeWithSHAAnd40BitRC2-CBC")) {
            keySize = 5;
        } else throw new Exception("Unknown algorithm: " + alg + ".");
        this.alg = alg;
        this.ic = ic;
        // With a null salt, 8 random bytes come from the provider; a given salt is copied, so
        // later changes to the caller's array do not alter the stored salt.
        if(saltIn==null) {
            salt = new byte[8];
            provider.randomBytes(salt, 0, salt.length);
        } else this.salt = Arrays.copyOf(saltIn, saltIn.length);
        // The IV is always derived as 8 bytes, the block size of both 3DES and RC2; the key length
        // follows keySize.
        keyData = derive(passwdData, salt, ic, keySize, CIPHER_KEY);
        iv = derive(passwdData, salt, ic, 8, CIPHER_IV);
    }

    /**
     * 按 PKCS#12 方式由密码派生指定长度的密钥或向量
     */
    static byte[] derive(char[] pw, byte[] utf8Salt, int iterCount,
            int n, int purpose) {
        int i, j;
        byte[] passwd;
        // Each char becomes two big-endian bytes, and a non-empty password gets two trailing zero
        // bytes: "ab" gives 00 61 00 62 00 00 (6 bytes), while an empty password gives 0 bytes.
        int pwLen = pw.length*2;
        if(pwLen!=0) pwLen += 2;
        passwd = new byte[pwLen];
        for(i=0,j=0; i<pw.length; i++,j+=2) {
            passwd[j]   = (byte)(pw[i] >>> 8 & 0xff);
            passwd[j+1] = (byte)(pw[i] & 0xff);
        }
        byte[] key;
        // v is the SHA-1 block size and u its digest length; c = ceil(n/u) rounds are needed, for
        // example n = 24 gives c = 2 and n = 8 gives c = 1.
        final int v = 64;
        final int u = 20;
        int c = (n+((u)-1))/(u);
        byte[] D = new byte[v];
        //construct S and P
        int s = roundup(utf8Salt.length, v);
        int p = roundup(passwd.length, v);
        byte[] I = new byte[s+p];
        key = new byte[n];
        //construct D
        Arrays.fill(D, (byte)purpose);
        //construct I
        concat(utf8Salt, I, 0, s);
        concat(passwd,   I, s, p);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] B1 = new byte[v];
            byte[] tmp = new byte[v];
            int iter, len;
            // Each round hashes D then I, then rehashes the result iterCount − 1 more times; an
            // iterCount of 1 or less means a single hash.
            for (i = 0; i < c; i++) {
                sha.update(D);
                sha.update(I);
                byte[] Ai = sha.digest();
                for(iter=1; iter<iterCount; iter++) {
                    Ai = sha.digest(Ai);
                }
                // n shrinks by u after each round, so for n = 24 round 0 copies 20 bytes to offset
                // 0 and round 1 copies the remaining 4 bytes to offset 20.
                System.arraycopy(Ai, 0, key, i*u, Math.min(n,u));
                if(i+1==c) {
                    break;
                }
                // construct Bj
                len = 0;
                // B1 is Ai repeated to fill 64 bytes: 20 + 20 + 20 + 4.
                while (len < B1.length) {
                    int catLen = Math.min(Ai.length,B1.length-len);
                    System.arraycopy(Ai, 0, B1, len, catLen);
                    len += catLen;
                }
                //construct Ij
                BigInteger B1Obj = new BigInteger(1,B1).add(BigInteger.ONE);
                for(j=0; j<I.length; j+=v) {
                    if(tmp.length!=v) {
                        tmp = new byte[v];
                    }
                    System.arraycopy(I, j, tmp, 0, v);
                    BigInteger IjObj = new BigInteger(1, tmp);
                    IjObj = IjObj.add(B1Obj);
                    tmp = IjObj.toByteArray();
                    // toByteArray can give 65 bytes (a carry or a sign byte), in which case the
                    // low 64 are kept; it gives fewer bytes when there are leading zeros, and
                    // those are padded back on the left.
                    int trunc = tmp.length - v;
                    if (trunc >= 0) {
                        System.arraycopy(tmp, trunc, I, j, v);
                    } else if (trunc < 0) {
                        Arrays.fill(I, j, j+(-trunc), (byte)0);
                        System.arraycopy(tmp, 0, I, j+(-trunc), tmp.length);
                    }
                }
                n -= u;
            }
        } catch (Exception e) {
            throw new RuntimeException(
                    "internal error: "+e);
        }
        return key;
    }

    /**
     * 返回 x 放大到 y 的整数倍后的数
     */
    private static int roundup(int x, int y) {
        // Examples: roundup(8, 64) = 64, roundup(0, 64) = 0 and roundup(65, 64) = 128.
        return ((x+(y-1))/y) * y;
    }

    /**
     * 把 dSrc 连接至 dDst，形成循环连接(如果需要)
     */
    private static void concat(byte[] dSrc, byte[] dDst, int off, int len) {
        int limit, i = 0;
        // An empty source fills the range with zeros; with len 0, as for an empty password,
        // nothing is written.
        if(dSrc.length==0) {
            limit = off+len;
            while(off<limit) {
                dDst[off++] = 0;
            }
            return;
        }
        // Writes whole copies first, then a final partial copy: a 6-byte password filling 64 bytes
        // gets 10 full copies (60 bytes) and then 4 more bytes.
        limit = len / dSrc.length;

        while (i < limit) {
            System.arraycopy(dSrc, 0, dDst, off + i * dSrc.length,
                    dSrc.length);
            i++;
        }
        System.arraycopy(dSrc, 0, dDst, off + i * dSrc.length,
                len - (i * dSrc.length));

    }

    /**
     * 算法名称
     */
    @Override
    public String getAlg() {
        return alg;
    }

    /**
     * 返回算法标识
     */
    @Override
    public ObjectIdentifier getAlgOID() {
        return ObjectIdentifier.getIndentifier(alg);
    }


    /**
     * 用保护密钥生成加解密算法对象
     * @param mode 加解密方式，传给算法对象的初始化
     * @exception Exception 其它异常
     */
    @Override
    public IEncryption createCipher(int mode, ICryptoProvider provider) throws Exception {
        IEncryption enc = null;
        // Uses the same two names as the constructor and relies on keyData and iv already being
        // derived there.
        if(alg.equals("pbeWithSHAAnd3-KeyTripleDES-CBC")) {
            enc = provider.createEncryption("3DES");
        } else if(alg.equals("pbeWithSHAAnd40BitRC2-CBC")) {
            enc = provider.createEncryption("40BitsRC2");
        } else throw new Exception("Unknown algorithm: " + alg + ".");
        enc.init(mode, keyData, iv);
        return enc;
    }
}
