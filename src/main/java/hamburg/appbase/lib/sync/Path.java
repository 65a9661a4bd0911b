/*
 * Represents an address in the synced tree as an ordered list of TreePathSegment, built from Java
 * lists or from a JSON array of labels and label arrays. Paths are compared segment by segment,
 * sliced and joined into new paths, and written back to JSON. distinct and absorb fold compatible
 * paths into one. absorb first checks sameShape and then merges the other path's segments into
 * this one's in place. As a result, the paths distinct returns are the input objects themselves,
 * possibly altered.
 */
package hamburg.appbase.lib.sync;

import java.util.List;

import org.json.JSONArray;

public class Path {
    private QueryList<TreePathSegment> segments = new QueryList<>();

    public Path(QueryList<Object> components) {
        if (components == null) return;
        segments = components.map(new QueryList.Transform<TreePathSegment, Object>() {
            @Override
            public TreePathSegment transform(Object input) {
                return this.toSegment(input);
            }

            public TreePathSegment toSegment(Object input) {
                return new TreePathSegment(input);
            }
        });
    }

    public Path(List<List<String>> segs) {
        // A null list leaves segments as the empty default; subPath and concat use this to create
        // an empty path before filling it.
        if (segs == null) return;
        for (List<String> seg : segs) {
            segments.add(new TreePathSegment(seg));
        }
    }

    /**
     * Each input path is absorbed into the first kept path it fits, and is kept itself otherwise.
     * Example: with A and B of the same shape, A is kept, B is merged into A in place, and the
     * result holds only A.
     */
    public static QueryList<Path> distinct(QueryList<Path> paths) {
        final QueryList<Path> result = new QueryList<>();
        paths.eachIndexed(new QueryList.IndexedConsumer<Path>() {
            @Override
            public void accept(Path path, int i) {
                    boolean absorbed = false;
                    for (int j = 0; j < result.size(); j++) {
                        if (result.get(j).absorb(path)) {
                            absorbed = true;
                            break;
                        }
                    }
                    if (!absorbed) {
                        result.add(path);
                    }
                }
        });
        return result;
    }

    /**
     * Elements that are arrays become one list component holding several labels, and anything else
     * becomes a single component; each component is then passed to TreePathSegment. Example:
     * ["users", [1, 2]] gives two segments.
     */
    public static Path fromJson(JSONArray jsonPath) {
        QueryList<Object> result = new QueryList<>();
        for (int i = 0; i < jsonPath.length(); i++) {
            JSONArray sub = jsonPath.optJSONArray(i);
            if (sub != null) {
                QueryList<Object> parts = new QueryList<>();
                for (int j = 0; j < sub.length(); j++) {
                    parts.add(sub.opt(j));
                }
                result.add(parts);
            } else {
                result.add(jsonPath.opt(i));
            }
        }
        return new Path(result);
    }

    /**
     * Paths match only if they have equal length, at most one segment of type integers each, and
     * isSamePath holds for every pair of segments at the same index.
     */
    public static boolean sameShape(Path path1, Path path2) {
        if (path1.size() != path2.size()) return false;
        QueryList<TreePathSegment> globs1 =
                path1.segments.filter(new QueryList.IndexedPredicate<TreePathSegment>() {
                    @Override
                    public boolean test(TreePathSegment seg, int i) {
                        return seg.type.equals("integers");
                    }
                });

        QueryList<TreePathSegment> globs2 =
                path2.segments.filter(new QueryList.IndexedPredicate<TreePathSegment>() {
                    @Override
                    public boolean test(TreePathSegment seg, int i) {
                        return seg.type.equals("integers");
                    }
                });

        if (globs1.size() > 1 || globs2.size() > 1) return false;

        for (int i = 0; i < path1.segments.size(); i++) {
            if (!TreePathSegment.isSamePath(
                    path1.segments.get(i),
                    path2.segments.get(i))) return false;
        }

        return true;
    }

    /**
     * Entries that are not arrays are skipped without notice.
     */
    public static QueryList<Path> listFromJson(JSONArray jsonPaths) {
        QueryList<Path> result = new QueryList<>();
        for (int i = 0; i < jsonPaths.length(); i++) {
            JSONArray sub = jsonPaths.optJSONArray(i);
            if (sub != null) {
                result.add(Path.fromJson(sub));
            }
        }
        return result;
    }

    public int size() {
        return segments.size();
    }

    public <U> QueryList<U> map(QueryList.Transform<U, TreePathSegment> mapping) {
        return segments.map(mapping);
    }

    public TreePathSegment segment(int a) {
        return segments.get(a);
    }

    public Path subPath(int beginIndex, int endIndex) {
        // The raw List cast picks the List constructor, since a bare null would match both
        // constructors; its null check leaves an empty segment list.
        Path sub = new Path((List) null);
        sub.segments = new QueryList<>(segments.subList(beginIndex, endIndex));
        return sub;
    }

    public Path concat(Path other) {
        Path sub = new Path((List) null);
        // The new path shares the segment objects of both inputs rather than copying them.
        sub.segments.addAll(segments);
        sub.segments.addAll(other.segments);
        return sub;
    }

    public Path tail(int startIndex) {
        return this.subPath(startIndex, this.segments.size());
    }

    public JSONArray toJson() {
        final JSONArray json = new JSONArray();
        segments.eachIndexed(new QueryList.IndexedConsumer<TreePathSegment>() {
            @Override
            public void accept(TreePathSegment seg, int i) {
                json.put(seg.toJson());
            }
        });
        return json;
    }

    /**
     * tries to merge two paths, forming a more general description of the areas addressed by the
     * two input paths.
     * <p>
     * Absorption succeeds only if the two paths have the same shape.
     *
     * @param other the path to absorb.
     * @return true if the path was absorbed, false otherwise.
     */
    public boolean absorb(final Path other) {
        // Merging works on this path's own segment objects, which results of concat and subPath
        // may share with other paths.
        if (!Path.sameShape(this, other)) return false;
        this.segments.eachIndexed(new QueryList.IndexedConsumer<TreePathSegment>() {
            @Override
            public void accept(TreePathSegment seg, int i) {
                TreePathSegment.mergeInto(seg, other.segments.get(i));
            }
        });
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        // Equality goes by length and by segment equals at each index; the contains and remove
        // calls in SyncQueue depend on it.
        Path tPath = (Path) obj;
        if (tPath.size() != this.size()) {
            return false;
        }
        for (int i = 0; i < this.size(); i++) {
            if (!this.segment(i).equals(tPath.segment(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Example: segments printing as a and b give [a,b].
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        QueryList<String> stringSegments = segments.map(new QueryList.Transform<String, TreePathSegment>() {
            @Override
            public String transform(TreePathSegment i) {
                return i.toString();
            }
        });
        for (int i = 0; i < stringSegments.size(); i++) {
            builder.append(stringSegments.get(i));
            if (i < (stringSegments.size() - 1)) {
                builder.append(",");
            }
        }
        builder.append("]"); //add last bracket ']'
        return builder.toString();
    }
}
