package jp.dravovio.util;

/**
 * バイト配列を符号なしの数値 (ビッグエンディアン) として扱う.
 */
public class ByteArray {

	/**
	 * 数値として比較する. 長い配列ほど大きく、同じ長さなら先頭から符号なしで比べる.
	 * @return	a が小さければ負、等しければ 0、大きければ正.
	 */
	public static int compare(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return a.length - b.length;
		}
		for (int i = 0; i < a.length; i++) {
			int d = (a[i] & 0xff) - (b[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * 数値として 1 加える (配列そのものを書き換える).
	 * @exception ArithmeticException	全バイトが 0xff で桁があふれるとき.
	 */
	public static void inc(byte[] a) {
		for (int i = a.length - 1; i >= 0; i--) {
			a[i]++;
			if (a[i] != 0) {
				return;
			}
		}
		throw new ArithmeticException("overflow");
	}

	/**
	 * 16進文字列をバイト配列にする. "8140" は {0x81, 0x40}.
	 * @exception NumberFormatException	16進でない、または桁数が奇数のとき.
	 */
	public static byte[] parseByteArrayHex(String s) throws NumberFormatException {
		int len = s.length();
		if (len == 0 || len % 2 != 0) {
			throw new NumberFormatException(s);
		}
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new NumberFormatException(s);
			}
			bytes[i] = (byte) (hi << 4 | lo);
		}
		return bytes;
	}
}
