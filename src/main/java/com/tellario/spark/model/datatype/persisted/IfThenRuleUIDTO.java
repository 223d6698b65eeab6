/*
 * Pairs an if-then rule with its filter labels, held as a single string rather than a list, under
 * an entity id of its own.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;

public class IfThenRuleUIDTO extends Entity {
    private IfThenRule rule;
    private String filterLabels;

    /**
     * This id belongs to the wrapper and is separate from the wrapped rule's own id.
     */
    public IfThenRuleUIDTO(Long id, IfThenRule rule, String filterLabels) {
        super(id);
        this.rule = rule;
        this.filterLabels = filterLabels;
    }

    public IfThenRuleUIDTO() {
    }

    public IfThenRule getRule() {
        return rule;
    }

    public void setRule(IfThenRule rule) {
        this.rule = rule;
    }

    public String getFilterLabels() {
        return filterLabels;
    }

    public void setFilterLabels(String filterLabels) {
        this.filterLabels = filterLabels;
    }
}
