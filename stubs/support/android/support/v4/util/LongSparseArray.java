// Stand-in for the support library's class, which no registry reachable here serves: the
// framework's LongSparseArray does the work.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
