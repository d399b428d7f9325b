// Stand-in for the obfuscated Kotlin runtime type m3.p_2 (type intrinsics).
package m3;

public final class p_2 {
	private p_2() {}

	/** Checked cast to a function of the given arity; null passes, as a Java cast would. */
	public static Object a(Object function, int arity) {
		boolean fits = function == null
				|| (arity == 1 && function instanceof l3.l_2)
				|| (arity == 2 && function instanceof l3.p_2);
		if (!fits)
			throw new ClassCastException(function.getClass().getName()
					+ " cannot be cast to a function of arity " + arity);
		return function;
	}
}
