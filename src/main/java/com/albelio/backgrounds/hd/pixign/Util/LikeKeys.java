package com.albelio.backgrounds.hd.pixign.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the wallpapers the user likes, shared by the parsers, the likes loader and the star.
 */
public class LikeKeys {
    private static LikeKeys instance;
    /**
     * A synchronized set, because parsers and the UI use it from different threads. Single calls
     * are atomic, but check-then-act sequences are not.
     */
    private final Set<Long> likes = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * synchronized, so racing first calls create only one instance.
     */
    public static synchronized LikeKeys getInstance() {
        if (instance == null) {
            instance = new LikeKeys();
        }
        return instance;
    }

    public void addLike(long id) {
        likes.add(id);
    }

    public boolean containsLike(long id) {
        return likes.contains(id);
    }

    public void remove(long id) {
        likes.remove(id);
    }
}
