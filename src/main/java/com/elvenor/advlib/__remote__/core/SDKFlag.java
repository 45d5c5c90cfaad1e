package com.elvenor.advlib.__remote__.core;

import java.util.HashSet;
import java.util.Set;

public class SDKFlag {
    // The flags this SDK build was made with: none in this build.
    private static final Set<String> sFlags = new HashSet<String>();

    public static boolean hasFlag(String name) {
        return sFlags.contains(name);
    }
}
