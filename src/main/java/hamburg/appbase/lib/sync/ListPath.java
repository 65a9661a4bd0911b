/*
 * Builds a Path from keys given as a list or as varargs by wrapping them in a QueryList; listOf
 * returns that QueryList alone.
 */
package hamburg.appbase.lib.sync;

import java.util.Arrays;
import java.util.List;

public class ListPath extends Path {


    public ListPath(List<Object> keys) {
        super(new QueryList<Object>(keys));
    }

    public ListPath(Object... keys) {
        this(Arrays.asList(keys));
    }

    public static QueryList<Object> listOf(Object... keys) {
        return new QueryList<>(Arrays.asList(keys));
    }

}
