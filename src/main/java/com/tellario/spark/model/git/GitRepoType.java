/*
 * Defines the Bitbucket and GitHub hosting types, each with a fixed integer code, and builds a
 * static map once at class load so a code can be turned back into its constant.
 */
package com.tellario.spark.model.git;

import java.util.HashMap;
import java.util.Map;

public enum GitRepoType {
    BITBUCKET(1),
    GITHUB(2),
    ;

    private static final Map<Integer, GitRepoType> map = new HashMap<>();
    static {
        for (GitRepoType gitRepoType : GitRepoType.values()) {
            map.put(gitRepoType.value, gitRepoType);
        }
    }

    public static GitRepoType valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    final int value;
    GitRepoType(int value) {
        this.value = value;
    }
}
