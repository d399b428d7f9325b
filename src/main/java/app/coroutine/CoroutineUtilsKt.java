package app.coroutine;

import b3.k_2;
import b3.l_2;
import b3.q_2;

import d3.d_2;

import l3.p_2;

import v3.h_2;

public abstract class CoroutineUtilsKt {
	
	private static final void resumeWithException(d_2 completion, Throwable e) {
		completion.j(k_2.a((l_2.a(e))));
		// Completion gets the failure first, and then the Throwable is rethrown unchecked, so the
		// caller also sees it.
		throw sneakyThrow(e);
	}

	public static final void startContinuationCancellable(d_2 block, d_2 completion) {
		try {
			h_2.c(e3.b_2.b(block),k_2.a(q_2.a), null, 2, null);
		} catch (Throwable e) {
			resumeWithException(completion,e);
		}
	}

	public static final <R> void startCancellable(p_2 block, R receiver,
			d_2 completion, l3.l_2 onCancellation) {
		try {
			h_2.b(e3.b_2.b(e3.b_2
							.a(block, receiver, completion))
					, k_2.a(q_2.a)
					, onCancellation);
		} catch (Throwable e) {
			resumeWithException(completion,e);
		}
	}

	public static void startCancellable$default(p_2 block, Object receiver, d_2 completion,
			l3.l_2 onCancellation, int defaultValueMask, Object marker) {
		
		// Bit 4 of the mask marks onCancellation as omitted, and it then defaults to null.
		onCancellation = (defaultValueMask & 4) != 0 ? (l3.l_2)null : onCancellation;
		startCancellable(block, receiver, completion, onCancellation);
	}

	// rethrows any Throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
