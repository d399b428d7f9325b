package app.coroutine;

import b3.k_2;
import b3.l_2;

import d3.d_2;

import f3.g_2;

import l3.p_2;

import v3.d0_2;

public abstract class CoroutineStarter {

	public static final <R> void runCoroutineUndispatched(
			p_2 em,
			R receiver,
			d_2 consumer) {
		
		d_2 completion = g_2.a(consumer);
		Object result;
		try {
			d3.g_2 context = consumer.getContext();
			Object oldValue = d0_2.c(context, null);

			try {
				Object firstResult = ((p_2)m3.p_2.a(em, 2)).e(receiver, completion);
				result = firstResult;
			} finally {
				// Restores the context value in finally, so it is reset before the result or
				// failure is handled.
				d0_2.a(context, oldValue);
			}
		} catch (Throwable e) {
			result = l_2.a(e);
			completion.j(k_2.a(result));
			return;
		}
		// A result identical to e3.b_2.c() skips completion. Otherwise completion gets the result,
		// or the wrapped exception above.
		if (result == e3.b_2.c())
			return;

		completion.j(k_2.a(result));
	}
}
