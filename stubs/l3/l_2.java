// Stand-in for the obfuscated Kotlin runtime type l3.l_2 (Function1): a one-argument function.
// The callers here only pass it along, so it declares no members.
package l3;

public interface l_2 {
}
