// Stand-in for the obfuscated Kotlin runtime type l3.p_2 (Function2): a two-argument function.
package l3;

public interface p_2 {
	Object e(Object first, Object second);
}
