package app.coroutine;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class CoroutineStarter {

	// A Result is the value itself on the JVM (a failure is a Result.Failure), so values and
	// failures are handed to resumeWith as they are.
	public static final <R> void runCoroutineUndispatched(
			Function2 block,
			R receiver,
			Continuation completion) {
		
		Continuation probeCompletion = DebugProbesKt.probeCoroutineCreated(completion);
		Object result;
		try {
			CoroutineContext context = completion.getContext();
			Object oldValue = ThreadContextKt.updateThreadContext(context, null);

			try {
				result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2))
						.invoke(receiver, probeCompletion);
			} finally {
				// Restores the context value in finally, so it is reset before the result or
				// failure is handled.
				ThreadContextKt.restoreThreadContext(context, oldValue);
			}
		} catch (Throwable e) {
			result = ResultKt.createFailure(e);
			probeCompletion.resumeWith(result);
			return;
		}
		// A result identical to COROUTINE_SUSPENDED skips completion. Otherwise completion gets
		// the result, or the failure above.
		if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
			return;

		probeCompletion.resumeWith(result);
	}
}
