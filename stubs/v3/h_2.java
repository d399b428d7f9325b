// Stand-in for the obfuscated Kotlin runtime type v3.h_2 (cancellable resumption).
// These stand-ins have no Job, so nothing is ever cancelled and onCancellation is never called.
package v3;

import d3.d_2;
import l3.l_2;

public final class h_2 {
	private h_2() {}

	/** Resumes the continuation with result. */
	public static void b(d_2 continuation, Object result, l_2 onCancellation) {
		continuation.j(result);
	}

	/** The $default form: bit 2 of mask marks onCancellation as omitted (null). */
	public static void c(d_2 continuation, Object result, l_2 onCancellation, int mask, Object marker) {
		if ((mask & 2) != 0)
			onCancellation = null;
		b(continuation, result, onCancellation);
	}
}
