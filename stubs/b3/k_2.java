// Stand-in for the obfuscated Kotlin runtime type b3.k_2 (Result): wraps a result.
package b3;

public final class k_2 {
	private k_2() {}

	/** Like Kotlin's inline Result, the wrapped value is the value itself (a failure is an l_2). */
	public static Object a(Object value) {
		return value;
	}
}
