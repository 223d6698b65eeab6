/*
 * Carries one if-then rule: its name and code, the id of its root expression, the ids of the
 * struct and schema it applies to, a metric flag, a mapper id, and the persisted expressions as a
 * list. Related objects are referenced by id, except the expression list, which is held directly.
 * The no-argument constructor plus setters and the full constructor are two ways to fill the same
 * fields.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;
import com.tellario.spark.model.expression.ExpressionPersisted;

import java.util.List;

public class IfThenRule extends Entity {

    private String ruleName;
    private String ruleCode;
    private Long rootExprId;
    private Long structId;
    /**
     * Primitive, so a rule built with the no-argument constructor reports false.
     */
    private boolean isMetric;
    private List<ExpressionPersisted> expressionPersisted;
    private Long applicationDataTypeInstanceSchemaId;

    private Long expressionMapperId;

    public IfThenRule() {
    }

    /**
     * Parameter order differs from field order: rootId comes before code, and code before name, so
     * positional calls must follow this signature exactly or the name and code are swapped.
     */
    public IfThenRule(Long ruleId, Long structId, Long rootId, String code, String name, List<ExpressionPersisted> expressionPersisted, Long applicationDataTypeInstanceSchemaId, boolean isMetric, Long expressionMapperId) {
        super(ruleId);
        this.ruleName = name;
        this.ruleCode = code;
        this.rootExprId = rootId;
        this.structId = structId;
        this.applicationDataTypeInstanceSchemaId = applicationDataTypeInstanceSchemaId;
        // The list reference is stored as passed, so later changes the caller makes to that list
        // are seen through this rule.
        this.expressionPersisted = expressionPersisted;
        this.isMetric = isMetric;
        this.expressionMapperId = expressionMapperId;
    }

    public Long getExpressionMapperId() {
        return expressionMapperId;
    }

    public void setExpressionMapperId(Long expressionMapperId) {
        this.expressionMapperId = expressionMapperId;
    }

    public boolean getIsMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public Long getApplicationDataTypeInstanceSchemaId() {
        return applicationDataTypeInstanceSchemaId;
    }

    public void setApplicationDataTypeInstanceSchemaId(Long applicationDataTypeInstanceSchemaId) {
        this.applicationDataTypeInstanceSchemaId = applicationDataTypeInstanceSchemaId;
    }

    public List<ExpressionPersisted> getExpressionPersisted() {
        return expressionPersisted;
    }

    public void setExpressionPersisted(List<ExpressionPersisted> expressionPersisted) {
        this.expressionPersisted = expressionPersisted;
    }


    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public Long getRootExprId() {
        return rootExprId;
    }

    public void setRootExprId(Long rootExpId) {
        this.rootExprId = rootExpId;
    }

    public Long getStructId() {
        return structId;
    }

    public void setStructId(Long structId) {
        this.structId = structId;
    }
}
