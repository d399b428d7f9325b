// Stand-in for the obfuscated Kotlin runtime type d3.g_2 (CoroutineContext): a continuation's context.
package d3;

public interface g_2 {
}
