// Stand-in for the obfuscated Kotlin runtime type d3.d_2 (Continuation).
package d3;

public interface d_2 {
	g_2 getContext();

	/** Resumes with a result wrapped by b3.k_2.a (a b3.l_2 for a failure). */
	void j(Object result);
}
