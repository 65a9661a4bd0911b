/*
 * Normalises one step of a tree path, given as a single value or a list, into a typed segment of
 * parallel values and labels. A segment is either integers, holding Integer or Long values, or
 * strings. The constructor rejects empty lists, mixed lists and other types with
 * IllegalArgumentException. The static helpers compare segments by type and values, merge one
 * segment's labels into another, and render values as JSON and labels as text.
 */
package hamburg.appbase.lib.sync;

import java.util.List;

import org.json.JSONArray;

public class TreePathSegment {
    public String type;
    /**
     * values and labels stay index-aligned: label i is the text of value i.
     */
    public QueryList<Object> values = new QueryList<>();
    public QueryList<String> labels = new QueryList<>();

    public TreePathSegment(Object v) {

        try {
            if (v instanceof List) {
                QueryList<Object> l = new QueryList<>((List<Object>)v);
                if (l.size() == 0)
                    throw new Exception("leere arrays sind als TreePathSegment nicht zulässig");
                // The first element decides the type and every other element must match it.
                // Example: ["007", 8] becomes integers with values [7, 8] and labels ["007", "8"],
                // while ["a", "1"] becomes strings because "a" is not numeric.
                if (isIntegerLike(l.get(0))) {
                    for (Object t : l)
                        if (!isIntegerLike(t))
                            throw new Exception("ungültiges TreePathSegment: " + v.toString());
                    values = l.map(new QueryList.Transform<Object, Object>() {
                        @Override
                        public Object transform(Object o) {
                            return toNumber(o);
                        }
                    });
                    labels = l.map(new QueryList.Transform<String, Object>() {
                        @Override
                        public String transform(Object o) {return "" + o;}
                    });
                    type = "integers";
                } else if (l.get(0) instanceof String) {
                    for (Object t : l)
                        if (!(t instanceof String))
                            throw new Exception("ungültiges TreePathSegment: " + v.toString());
                    values = l;
                    labels = l.map(new QueryList.Transform<String, Object>() {
                        @Override
                        public String transform(Object t) {
                            return (String)t;
                        }
                    });
                    type = "strings";
                } else
                    throw new Exception("ungültiges TreePathSegment: " + v.toString());
            } else if (isIntegerLike(v)) {
                values.add(toNumber(v));
                labels.add(""+v);
                type = "integers";
            } else if (v instanceof String) {
                values.add(v);
                labels.add((String)v);
                type = "strings";
            } else {
                throw new Exception("ungültiges TreePathSegment: " + v.toString());
            }
        } catch (Exception e) {
            // A segment without a type cannot be compared, so it is not built at all.
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean haveSameType(TreePathSegment a, TreePathSegment b) {
        return a.type.equals(b.type);
    }

    private static boolean isIntegerLike(Object o) {
        return (o instanceof Integer) ||
            (o instanceof Long) ||
            (o instanceof  String && isNumeric((String)o));
    }

    /**
     * Accepts anything Integer.parseInt or Long.parseLong accepts, such as "-5" or "3000000000",
     * which is too large for int but fits a long.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException numberFormatException) {
            try {
                Long.parseLong(str);
            } catch (NumberFormatException numberFormatException2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns Integer when the text fits an int and Long otherwise, e.g. "3000000000" fails the
     * int parse and becomes 3000000000L; non-numeric input gives null.
     */
    private Object toNumber(Object o) {
        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                try {
                    return Long.parseLong((String) o);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        } else if (o instanceof Integer || o instanceof Long) {
            return o;
        }
        return null;
    }

    /**
     * Ignores order: [1, 2] and [2, 1] have the same values.
     */
    public static boolean haveSameValues(TreePathSegment a, TreePathSegment b) {
        if (a.values.size() != b.values.size())
            return false;
        for (int i=0; i<a.values.size(); i++)
            if (!b.values.contains(a.values.get(i)))
                return false;
        return true;
    }

    /**
     * Two integers segments count as the same path whatever their values; strings segments must
     * also hold the same values.
     */
    public static boolean isSamePath(TreePathSegment a, TreePathSegment b) {
        if (!haveSameType(a, b))
            return false;
        if (a.type.equals("integers"))
            return true;
        else {
            return haveSameValues(a, b);
        }
    }

    // adds every label of b (with its value) that a does not contain yet
    public static void mergeInto(final TreePathSegment a, final TreePathSegment b) {
        if (!haveSameType(a, b)) {
            try {
                throw new Exception("TreePathSegments müssen den gleichen type haben um sie mergen zu können");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Matching is by label, so with a = ["x"] and b = ["x", "y"], only "y" and its value are
        // appended to a.
        b.labels.eachIndexed(new QueryList.IndexedConsumer<String>() {
            @Override
            public void accept(String label, int i) {
                if (!a.labels.contains(label)) {
                    a.labels.add(label);
                    a.values.add(b.values.get(i));
                }
            }
        });
    }

    /**
     * Emits values, so an integers segment yields JSON numbers rather than its labels.
     */
    public JSONArray toJson() {
        final JSONArray arr = new JSONArray();
        values.eachIndexed(new QueryList.IndexedConsumer<Object>() {
            @Override
            public void accept(Object o, int i) {
                arr.put(o);
            }
        });
        return arr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        TreePathSegment o = (TreePathSegment) other;
        // Equal when type and value set match, order ignored.
        return !(!haveSameType(o, this) || !haveSameValues(this, o));
    }

    @Override
    public String toString() {
        // Uses labels, so ["007"] prints as [007] though its value is 7.
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (int i=0; i<labels.size(); i++) {
            b.append(labels.get(i));
            if (i < labels.size() -1)
                b.append(",");
        }
        b.append("]");
        return b.toString();
    }


}
