// Stand-in for the obfuscated Kotlin runtime type v3.d0_2 (thread context updates).
package v3;

import d3.g_2;

public final class d0_2 {
	private static final ThreadLocal<g_2> CURRENT = new ThreadLocal<>();

	private d0_2() {}

	/** Makes context the current thread's context and returns the previous one. */
	public static Object c(g_2 context, Object countOrElement) {
		g_2 old = CURRENT.get();
		CURRENT.set(context);
		return old;
	}

	/** Restores the value c returned. */
	public static void a(g_2 context, Object oldValue) {
		CURRENT.set((g_2) oldValue);
	}
}
