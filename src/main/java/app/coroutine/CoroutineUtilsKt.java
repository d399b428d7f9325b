/*
 * Starts a coroutine or continuation through its interceptor as a cancellable resume with Unit. If
 * starting throws, the completion receives the failure and the same Throwable is rethrown
 * unchecked.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

// A Result is the value itself on the JVM, so Unit.INSTANCE is a successful Result of Unit.
public abstract class CoroutineUtilsKt {
	
	/**
	 * Completion is resumed before the rethrow, so it learns of the failure even though the caller
	 * also gets the exception.
	 */
	private static final void resumeWithException(Continuation completion, Throwable e) {
		completion.resumeWith(ResultKt.createFailure(e));
		throw sneakyThrow(e);
	}

	public static final void startContinuationCancellable(Continuation block, Continuation completion) {
		try {
			DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(block),
					Unit.INSTANCE, null);
		} catch (Throwable e) {
			resumeWithException(completion,e);
		}
	}

	public static final <R> void startCancellable(Function2 block, R receiver,
			Continuation completion, Function1 onCancellation) {
		try {
			// Creates the coroutine unintercepted with the receiver, wraps it with the context's
			// interceptor, then resumes it with onCancellation passed along.
			DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt
							.createCoroutineUnintercepted(block, receiver, completion))
					, Unit.INSTANCE
					, onCancellation);
		} catch (Throwable e) {
			resumeWithException(completion,e);
		}
	}

	public static void startCancellable$default(Function2 block, Object receiver, Continuation completion,
			Function1 onCancellation, int defaultValueMask, Object marker) {
		
		// Bit 4 of the mask selects the default: mask 4 gives a null onCancellation, while mask 0
		// keeps the one passed.
		onCancellation = (defaultValueMask & 4) != 0 ? null : onCancellation;
		startCancellable(block, receiver, completion, onCancellation);
	}

	// rethrows any Throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
