// Stand-in for the obfuscated Kotlin runtime type b3.q_2 (Unit): the unit value.
package b3;

public final class q_2 {
	public static final q_2 a = new q_2();

	private q_2() {}

	@Override
	public String toString() {
		return "kotlin.Unit";
	}
}
