// Stand-in for CameraX's quirk set: a list of quirk objects looked up by type.
package quirks;

import java.util.ArrayList;
import java.util.List;

public class QuirkSet {
    private final List<Object> quirks;

    public QuirkSet(List<Object> quirks) {
        this.quirks = new ArrayList<>(quirks);
    }

    /** The first quirk that is an instance of type, else null. */
    public <T> T get(Class<T> type) {
        for (Object quirk : quirks) {
            if (type.isInstance(quirk)) {
                return type.cast(quirk);
            }
        }
        return null;
    }
}
