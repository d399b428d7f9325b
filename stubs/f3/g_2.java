// Stand-in for the obfuscated Kotlin runtime type f3.g_2 (debug probes).
package f3;

import d3.d_2;

public final class g_2 {
	private g_2() {}

	/** Probe on coroutine creation; returns the completion unchanged. */
	public static d_2 a(d_2 completion) {
		return completion;
	}
}
