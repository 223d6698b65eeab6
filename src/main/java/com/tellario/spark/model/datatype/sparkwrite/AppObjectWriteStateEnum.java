package com.tellario.spark.model.datatype.sparkwrite;

import java.util.HashMap;
import java.util.Map;

/**
 * Steps of an app-object write, persisted as their int value.
 */
public enum AppObjectWriteStateEnum {
    STARTED(1),
    VALIDATED(2),
    COMMITTED(3);

    private static final Map<Integer, AppObjectWriteStateEnum> map = new HashMap<>();
    static {
        for (AppObjectWriteStateEnum writeState : AppObjectWriteStateEnum.values()) {
            map.put(writeState.value, writeState);
        }
    }

    /**
     * Returns null for an unlisted value.
     */
    public static AppObjectWriteStateEnum valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    final int value;
    AppObjectWriteStateEnum(int value) {
        this.value = value;
    }
}
