/*
 * Checks the two coroutine starters against a hand-made Continuation that records every resumeWith
 * value in results, so each test asserts exactly what reached completion and in what order.
 */
package app.coroutine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class CoroutineStarterTest {
	private final List<Object> results = new ArrayList<>();
	private final Continuation<Object> completion = new Continuation<Object>() {
		@Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
		@Override public void resumeWith(Object result) { results.add(result); }
	};

	@Test
	public void undispatchedResultFailureAndSuspension() {
		Thread caller = Thread.currentThread();
		// A block that returns a value runs on the calling thread with completion as its
		// continuation, and the value reaches resumeWith unwrapped: "hi" becomes "hi!".
		CoroutineStarter.runCoroutineUndispatched((Function2<Object, Object, Object>) (r, c) -> {
			assertSame(caller, Thread.currentThread());
			assertSame(completion, c);
			return r + "!";
		}, "hi", completion);
		IllegalStateException boom = new IllegalStateException("boom");
		CoroutineStarter.runCoroutineUndispatched((Function2<Object, Object, Object>) (r, c) -> { throw boom; }, "x", completion);
		// Returning COROUTINE_SUSPENDED means the block suspended, so nothing is delivered; that
		// leaves two results, the value and the Result.Failure carrying boom.
		CoroutineStarter.runCoroutineUndispatched((Function2<Object, Object, Object>) (r, c) -> IntrinsicsKt.getCOROUTINE_SUSPENDED(), "x", completion);

		assertEquals(2, results.size());
		assertEquals("hi!", results.get(0));
		assertSame(boom, ((Result.Failure) results.get(1)).exception);
	}

	@Test
	public void startCancellableResumesAndRethrowsAFailureOnStart() {
		// The $default bridge lets the optional argument take its default; 21 doubled resumes
		// completion with 42.
		CoroutineUtilsKt.startCancellable$default((Function2<Object, Object, Object>) (r, c) -> (Integer) r * 2, 21, completion, null, 4, null);
		assertEquals(List.of(42), results);

		try {
			// A null block fails at start, and the same NullPointerException is both passed to
			// completion as a failure and rethrown to the caller.
			CoroutineUtilsKt.startCancellable(null, 1, completion, null);
			fail("expected the start failure to be rethrown");
		} catch (NullPointerException e) {
			assertSame(e, ((Result.Failure) results.get(1)).exception);
		}
	}
}
