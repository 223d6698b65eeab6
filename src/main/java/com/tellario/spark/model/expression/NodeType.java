package com.tellario.spark.model.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of expression node, persisted as their int value.
 */
public enum NodeType {
    LAMBDA(1),
    PARAMETER(2),
    CONSTANT(3),
    MEMBER_ACCESS(4),
    CONDITIONAL(5),
    EQUAL(6),
    AND_ALSO(7),
    OR_ELSE(8);

    private static final Map<Integer, NodeType> map = new HashMap<>();
    static {
        for (NodeType nodeType : NodeType.values()) {
            map.put(nodeType.value, nodeType);
        }
    }

    /**
     * Returns null for an unlisted value.
     */
    public static NodeType valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }

    final int value;
    NodeType(int value) {
        this.value = value;
    }
}
