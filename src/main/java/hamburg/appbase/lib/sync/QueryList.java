/*
 * An ArrayList with index-aware functional helpers built on four small callback interfaces. filter
 * and map build new QueryLists and leave this one unchanged. reduce folds from left to right
 * starting at a given value. eachIndexed visits elements together with their zero-based positions.
 */
package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.Collection;

public class QueryList<T> extends ArrayList<T> {

    public QueryList() {
    }
    public QueryList(Collection<T> c) {
        super(c);
    }

    /**
     * Package-private factory that returns a list holding just the one element.
     */
    static <U> QueryList<U> of(U e) {
        QueryList<U> ql = new QueryList<>();
        ql.add(e);
        return ql;
    }


    public QueryList<T> filter(IndexedPredicate<T> f) {

        QueryList<T> l = new QueryList<T>();
        int i = 0;
        for(T e : this) {
            // The index counts every element, kept or not: for example, idx % 2 == 0 on [a, b, c]
            // keeps a and c.
            if(f.test(e, i)) {
                l.add(e);
            }
            i++;
        }
        return l;
    }

    public <U> QueryList<U> map(Transform<U, T> f) {
        QueryList<U> l = new QueryList<>();
        for(T e : this) {
            l.add(f.transform(e));
        }
        return l;
    }

    /**
     * On an empty list, init is returned unchanged.
     */
    public <U> U reduce(Reducer<U, T> f, U init) {
        U acc = init;
        for(T e : this) {
            acc = f.fold(acc, e);
        }
        return acc;
    }

    public void eachIndexed(IndexedConsumer<T> f) {
        int i = 0;
        for(T e : this) {
            f.accept(e, i);
            i++;
        }
    }

    public interface Reducer<U, T> {
        U fold(U acc, T elem);
    }

    public interface IndexedPredicate<T> {
        boolean test(T elem, int idx);
    }

    public interface IndexedConsumer<T> {
        void accept(T elem, int idx);
    }

    public interface Transform<U, T> {
        U transform(T elem);
    }
}
