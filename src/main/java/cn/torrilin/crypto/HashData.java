/*
 * Hashes a byte array of any length into an output buffer whose length the caller chooses, using
 * only table lookups. The byte-array method first sets each output byte to its own index. It then
 * takes the input bytes from last to first, and for each one replaces every output byte with the
 * MAP entry for that input byte XOR the current output byte. The String overload encodes the text
 * as UTF-8, runs the same method into a new buffer of outLength bytes, and returns the bytes as
 * ISO-8859-1 characters. MAP is the only shared state and is filled when the class is initialized,
 * before either method can run.
 */
package cn.torrilin.crypto;

import java.nio.charset.StandardCharsets;

/**
 * 将多字节数据哈希到多字节，适用于较少的数据。
 */
public class HashData {
	/**
	 * Substitution table indexed by an unsigned byte value 0..255; each lookup turns one mixed
	 * byte into one output byte.
	 */
	private static final byte MAP[];
	static {
		// Filled once during class initialization; nothing in this class writes it afterwards, so
		// the hash methods only read it.
		MAP = new byte[256];
		MAP[0] = 1;
		MAP[1] = 14;
		MAP[2] = 110;
		MAP[3] = 25;
		MAP[4] = 97;
		MAP[5] = -82;
		MAP[6] = -124;
		MAP[7] = 119;
		MAP[8] = -118;
		MAP[9] = -86;
		MAP[10] = 125;
		MAP[11] = 118;
		MAP[12] = 27;
		MAP[13] = -23;
		MAP[14] = -116;
		MAP[15] = 51;
		MAP[16] = 87;
		MAP[17] = -59;
		MAP[18] = -79;
		MAP[19] = 107;
		MAP[20] = -22;
		MAP[21] = -87;
		MAP[22] = 56;
		MAP[23] = 68;
		MAP[24] = 30;
		MAP[25] = 7;
		MAP[26] = -83;
		MAP[27] = 73;
		MAP[28] = -68;
		MAP[29] = 40;
		MAP[30] = 36;
		MAP[31] = 65;
		MAP[32] = 49;
		MAP[33] = -43;
		MAP[34] = 104;
		MAP[35] = -66;
		MAP[36] = 57;
		MAP[37] = -45;
		MAP[38] = -108;
		MAP[39] = -33;
		MAP[40] = 48;
		MAP[41] = 115;
		MAP[42] = 15;
		MAP[43] = 2;
		MAP[44] = 67;
		MAP[45] = -70;
		MAP[46] = -46;
		MAP[47] = 28;
		MAP[48] = 12;
		MAP[49] = -75;
		MAP[50] = 103;
		MAP[51] = 70;
		MAP[52] = 22;
		MAP[53] = 58;
		MAP[54] = 75;
		MAP[55] = 78;
		MAP[56] = -73;
		MAP[57] = -89;
		MAP[58] = -18;
		MAP[59] = -99;
		MAP[60] = 124;
		MAP[61] = -109;
		MAP[62] = -84;
		MAP[63] = -112;
		MAP[64] = -80;
		MAP[65] = -95;
		MAP[66] = -115;
		MAP[67] = 86;
		MAP[68] = 60;
		MAP[69] = 66;
		MAP[70] = -128;
		MAP[71] = 83;
		MAP[72] = -100;
		MAP[73] = -15;
		MAP[74] = 79;
		MAP[75] = 46;
		MAP[76] = -88;
		MAP[77] = -58;
		MAP[78] = 41;
		MAP[79] = -2;
		MAP[80] = -78;
		MAP[81] = 85;
		MAP[82] = -3;
		MAP[83] = -19;
		MAP[84] = -6;
		MAP[85] = -102;
		MAP[86] = -123;
		MAP[87] = 88;
		MAP[88] = 35;
		MAP[89] = -50;
		MAP[90] = 95;
		MAP[91] = 116;
		MAP[92] = -4;
		MAP[93] = -64;
		MAP[94] = 54;
		MAP[95] = -35;
		MAP[96] = 102;
		MAP[97] = -38;
		MAP[98] = -1;
		MAP[99] = -16;
		MAP[100] = 82;
		MAP[101] = 106;
		MAP[102] = -98;
		MAP[103] = -55;
		MAP[104] = 61;
		MAP[105] = 3;
		MAP[106] = 89;
		MAP[107] = 9;
		MAP[108] = 42;
		MAP[109] = -101;
		MAP[110] = -97;
		MAP[111] = 93;
		MAP[112] = -90;
		MAP[113] = 80;
		MAP[114] = 50;
		MAP[115] = 34;
		MAP[116] = -81;
		MAP[117] = -61;
		MAP[118] = 100;
		MAP[119] = 99;
		MAP[120] = 26;
		MAP[121] = -106;
		MAP[122] = 16;
		MAP[123] = -111;
		MAP[124] = 4;
		MAP[125] = 33;
		MAP[126] = 8;
		MAP[127] = -67;
		MAP[128] = 121;
		MAP[129] = 64;
		MAP[130] = 77;
		MAP[131] = 72;
		MAP[132] = -48;
		MAP[133] = -11;
		MAP[134] = -126;
		MAP[135] = 122;
		MAP[136] = -113;
		MAP[137] = 55;
		MAP[138] = 105;
		MAP[139] = -122;
		MAP[140] = 29;
		MAP[141] = -92;
		MAP[142] = -71;
		MAP[143] = -62;
		MAP[144] = -63;
		MAP[145] = -17;
		MAP[146] = 101;
		MAP[147] = -14;
		MAP[148] = 5;
		MAP[149] = -85;
		MAP[150] = 126;
		MAP[151] = 11;
		MAP[152] = 74;
		MAP[153] = 59;
		MAP[154] = -119;
		MAP[155] = -28;
		MAP[156] = 108;
		MAP[157] = -65;
		MAP[158] = -24;
		MAP[159] = -117;
		MAP[160] = 6;
		MAP[161] = 24;
		MAP[162] = 81;
		MAP[163] = 20;
		MAP[164] = 127;
		MAP[165] = 17;
		MAP[166] = 91;
		MAP[167] = 92;
		MAP[168] = -5;
		MAP[169] = -105;
		MAP[170] = -31;
		MAP[171] = -49;
		MAP[172] = 21;
		MAP[173] = 98;
		MAP[174] = 113;
		MAP[175] = 112;
		MAP[176] = 84;
		MAP[177] = -30;
		MAP[178] = 18;
		MAP[179] = -42;
		MAP[180] = -57;
		MAP[181] = -69;
		MAP[182] = 13;
		MAP[183] = 32;
		MAP[184] = 94;
		MAP[185] = -36;
		MAP[186] = -32;
		MAP[187] = -44;
		MAP[188] = -9;
		MAP[189] = -52;
		MAP[190] = -60;
		MAP[191] = 43;
		MAP[192] = -7;
		MAP[193] = -20;
		MAP[194] = 45;
		MAP[195] = -12;
		MAP[196] = 111;
		MAP[197] = -74;
		MAP[198] = -103;
		MAP[199] = -120;
		MAP[200] = -127;
		MAP[201] = 90;
		MAP[202] = -39;
		MAP[203] = -54;
		MAP[204] = 19;
		MAP[205] = -91;
		MAP[206] = -25;
		MAP[207] = 71;
		MAP[208] = -26;
		MAP[209] = -114;
		MAP[210] = 96;
		MAP[211] = -29;
		MAP[212] = 62;
		MAP[213] = -77;
		MAP[214] = -10;
		MAP[215] = 114;
		MAP[216] = -94;
		MAP[217] = 53;
		MAP[218] = -96;
		MAP[219] = -41;
		MAP[220] = -51;
		MAP[221] = -76;
		MAP[222] = 47;
		MAP[223] = 109;
		MAP[224] = 44;
		MAP[225] = 38;
		MAP[226] = 31;
		MAP[227] = -107;
		MAP[228] = -121;
		MAP[230] = -40;
		MAP[231] = 52;
		MAP[232] = 63;
		MAP[233] = 23;
		MAP[234] = 37;
		MAP[235] = 69;
		MAP[236] = 39;
		MAP[237] = 117;
		MAP[238] = -110;
		MAP[239] = -72;
		MAP[240] = -93;
		MAP[241] = -56;
		MAP[242] = -34;
		MAP[243] = -21;
		MAP[244] = -8;
		MAP[245] = -13;
		MAP[246] = -37;
		MAP[247] = 10;
		MAP[248] = -104;
		MAP[249] = -125;
		MAP[250] = 123;
		MAP[251] = -27;
		MAP[252] = -53;
		MAP[253] = 76;
		MAP[254] = 120;
		MAP[255] = -47;
	}

	/**
	 * 计算哈希值。
	 * @param in 要计算的数据
	 * @param out 计算后哈希值保存位置
	 */
	public static void hash(byte[] in, byte[] out) {
		// Seeding with the index makes positions start out different, so equal input does not give
		// equal bytes at every position; with empty input the result is just 0,1,2,… (index 200 is
		// stored as (byte)200 = -56).
		for(int i=out.length-1;i>=0;i--) {
			out[i] = (byte)i;
		}
		// Every input byte rewrites every output byte, so the work is in.length × out.length
		// lookups; for in = {5} and out of length 2 the loop sets out[1] = MAP[5^1] = MAP[4] = 97,
		// then out[0] = MAP[5^0] = MAP[5] = -82.
		for(int j=in.length-1;j>=0;j--) {
			for(int i=out.length-1;i>=0;i--) {
				// The & 0xff turns the sign-extended int from XOR into 0..255, for example in[j] =
				// -1 and out[i] = 0 give -1, masked to index 255; without it negative bytes would
				// index out of range.
				out[i] = MAP[(in[j]^out[i])&0xff];
			}
		}
	}

	/**
	 * 对字符串进行哈希
	 * @param in
	 * @param outLength 结果字节长度
	 * @return 哈希值
	 */
	public static String hash(String in, int outLength) {
		// An outLength of 0 gives an empty array and an empty result string; a negative value
		// makes the array allocation throw.
		byte[] out = new byte[outLength];
		hash(in.getBytes(StandardCharsets.UTF_8), out);
		// ISO-8859-1 maps each byte 0..255 to exactly one char, so the string has outLength chars
		// and getBytes(ISO_8859_1) gives back the same bytes.
		return new String(out, StandardCharsets.ISO_8859_1);
	}
}
