// Stand-in for the obfuscated Kotlin runtime type e3.b_2 (coroutine intrinsics).
package e3;

import b3.k_2;
import b3.l_2;
import d3.d_2;
import d3.g_2;
import java.util.Objects;
import l3.p_2;

public final class b_2 {
	private static final Object SUSPENDED = new Object() {
		@Override
		public String toString() {
			return "COROUTINE_SUSPENDED";
		}
	};

	private b_2() {}

	/**
	 * Creates a coroutine that has not started. Resuming it with a result runs the block with
	 * (receiver, completion) and hands the block's result, or its failure, to completion, unless
	 * the block returned the suspended marker. Resuming it with a failure passes the failure on.
	 */
	public static d_2 a(p_2 block, Object receiver, d_2 completion) {
		Objects.requireNonNull(block, "block");
		Objects.requireNonNull(completion, "completion");
		return new d_2() {
			@Override
			public g_2 getContext() {
				return completion.getContext();
			}

			@Override
			public void j(Object result) {
				Object outcome;
				if (result instanceof l_2) {
					outcome = result;
				} else {
					try {
						outcome = block.e(receiver, completion);
					} catch (Throwable e) {
						outcome = l_2.a(e);
					}
					if (outcome == SUSPENDED)
						return;
				}
				completion.j(k_2.a(outcome));
			}
		};
	}

	/** Intercepts a continuation; these stand-ins have no dispatcher, so it is returned as is. */
	public static d_2 b(d_2 continuation) {
		return Objects.requireNonNull(continuation, "continuation");
	}

	/** The marker a block returns when it has suspended. */
	public static Object c() {
		return SUSPENDED;
	}
}
