/*
 * Java versions in ascending order, each with its version name.
 */
package jp.dravovio.util;

/**
 * Java のバージョンです。
 */
public enum JavaVersion {

	JAVA_1_8("1.8"), JAVA_9("9"), JAVA_10("10"), JAVA_11("11"), JAVA_12("12"), JAVA_13("13"), JAVA_14("14"),
	JAVA_15("15"), JAVA_16("16"), JAVA_17("17"), JAVA_18("18"), JAVA_19("19"), JAVA_20("20"), JAVA_21("21");

	private final String name;

	private JavaVersion(final String name) {
		this.name = name;
	}

	/**
	 * @return "1.8"、"11" などのバージョン名
	 */
	public String getName() {
		return name;
	}

	/**
	 * Uses declaration order, so JAVA_17.atLeast(JAVA_11) is true and any version is at least
	 * itself.
	 */
	public boolean atLeast(final JavaVersion version) {
		return compareTo(version) >= 0;
	}
}
