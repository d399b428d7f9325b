// Stand-in for the obfuscated Kotlin runtime type b3.l_2 (Result.Failure): a failure holding its Throwable.
package b3;

public final class l_2 {
	public final Throwable exception;

	private l_2(Throwable exception) {
		this.exception = exception;
	}

	/** Creates the failure value for the given Throwable. */
	public static Object a(Throwable exception) {
		return new l_2(exception);
	}

	@Override
	public String toString() {
		return "Failure(" + exception + ")";
	}
}
