/*
 * Links a rule to an expression mapper under a filter label, stored as an entity with its own id;
 * the rule and the mapper are referenced only by their ids.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;

/**
 * Filter Expression Mapping Generic Class
 */
public class FilterExpressionMapping extends Entity {

    private Long ruleId;
    private String filterLabel;
    private Long expressionMapperId;

    /**
     * Sets the entity id first, then the rule id, label and mapper id; the no-argument constructor
     * leaves all of them null.
     */
    public FilterExpressionMapping(Long id, Long ruleId, String filterLabel, Long expressionMapperId) {
        super(id);
        this.ruleId= ruleId;
        this.filterLabel=filterLabel;
        this.expressionMapperId=expressionMapperId;
    }

    public FilterExpressionMapping() {
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public Long getExpressionMapperId() {
        return expressionMapperId;
    }

    public void setExpressionMapperId(Long expressionMapperId) {
        this.expressionMapperId = expressionMapperId;
    }
}
