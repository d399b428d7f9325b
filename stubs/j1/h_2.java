package j1;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics screen-view hit builder (obfuscated name kept as called). */
public class h_2 {
    private final Map<String, String> hit = new HashMap<String, String>();

    public h_2() {
        hit.put("t", "screenview");
    }

    /** Custom dimension at an index. */
    public h_2 c(int index, String dimension) {
        hit.put("cd" + index, dimension);
        return this;
    }

    /** The built hit. */
    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
