package com.bratanor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * True for a null collection as well as an empty one.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A new, modifiable list each call, so callers may add to or remove from it.
     */
    public static <T> List<T> getEmptyList() {
        return new ArrayList<T>();
    }

}
