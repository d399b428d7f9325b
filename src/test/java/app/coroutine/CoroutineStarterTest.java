package app.coroutine;

import static org.junit.Assert.*;

import b3.l_2;
import d3.d_2;
import d3.g_2;
import java.util.ArrayList;
import java.util.List;
import l3.p_2;
import org.junit.Test;

public class CoroutineStarterTest {
	private final List<Object> results = new ArrayList<>();
	private final d_2 completion = new d_2() {
		private final g_2 context = new g_2() {};
		@Override public g_2 getContext() { return context; }
		@Override public void j(Object result) { results.add(result); }
	};

	@Test
	public void undispatchedResultFailureAndSuspension() {
		Thread caller = Thread.currentThread();
		CoroutineStarter.runCoroutineUndispatched((p_2) (r, c) -> {
			assertSame(caller, Thread.currentThread());
			assertSame(completion, c);
			return r + "!";
		}, "hi", completion);
		IllegalStateException boom = new IllegalStateException("boom");
		CoroutineStarter.runCoroutineUndispatched((p_2) (r, c) -> { throw boom; }, "x", completion);
		CoroutineStarter.runCoroutineUndispatched((p_2) (r, c) -> e3.b_2.c(), "x", completion);

		assertEquals(2, results.size());
		assertEquals("hi!", results.get(0));
		assertSame(boom, ((l_2) results.get(1)).exception);
	}

	@Test
	public void startCancellableResumesAndRethrowsAFailureOnStart() {
		CoroutineUtilsKt.startCancellable$default((p_2) (r, c) -> (Integer) r * 2, 21, completion, null, 4, null);
		assertEquals(List.of(42), results);

		try {
			CoroutineUtilsKt.startCancellable(null, 1, completion, null);
			fail("expected the start failure to be rethrown");
		} catch (NullPointerException e) {
			assertSame(e, ((l_2) results.get(1)).exception);
		}
	}
}
