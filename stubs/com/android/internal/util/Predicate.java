// Stand-in for com.android.internal.util.Predicate: the hidden framework interface Fresco
// 0.14.1 uses, which the Robolectric android-all 35 jar no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
