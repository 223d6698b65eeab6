/*
 * Stores one expression-tree node as a flat record: a node type, child nodes referenced by Long
 * ids rather than objects, and any constant, parameter or member-access data. NodeType and the two
 * DataTypeEnum fields pass through Jackson as ints via the *Value accessors, and their enum
 * accessors are hidden. The int setters convert with each enum's valueOf. Nothing here resolves
 * the ids; to follow a child, a caller must look up another record.
 */
package com.tellario.spark.model.expression;

import com.tellario.core.model.VersionedEntity;
import com.tellario.spark.model.datatype.persisted.DataTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ExpressionPersisted extends VersionedEntity {
	/**
	 * Shadows the superclass's entity code: the overrides below read and write only this field.
	 */
	private String entityCode;
	private Long expressionMapperId;
	/**
	 * Jackson ignores it and the constructor never sets it, so it stays null until setRootExprId
	 * is called.
	 */
	private Long rootExprId;
	private NodeType nodeType;
	private Long param0ExpressionId;
	private Long bodyExprId;
	private Long leftExprId;
	private Long rightExprId;
	private Long memberAccessObjectExprId;
	private String memberAccessObjectMember;
	private Boolean memberAccessIsNavigation;
	private String constantValue;
	private DataTypeEnum constantAtomicTypeEnum;
	private String parameterName;
	private DataTypeEnum parameterDataTypeEnum;
	private Long parameterDataTypeId;
	private Long parameterRefId;
    private Long testExprId;
    private Long ifTrueExprId;
    private Long ifFalseExprId;

	public ExpressionPersisted() {
	}

	/**
	 * Each enum argument is a primitive int, so it always goes through valueOf and a caller cannot
	 * pass null for it.
	 */
	public ExpressionPersisted(Long id, int nodeType, Long param0ExpressionId, Long bodyExprId, Long leftExprId,
							   Long rightExprId, Long memberAccessObjectExprId, String memberAccessObjectMember,
							   Boolean memberAccessIsNavigation, String constantValue,
							   int constantAtomicTypeEnum,
							   String parameterName, int parameterDataTypeEnum, Long parameterDataTypeId,
							   Long parameterRefId, Long testExprId,
							   Long ifTrueExprId, Long ifFalseExprId, Long expressionMapperId
	) {
				// Only the id goes to the superclass; entityCode and rootExprId stay null.
				super(id);
		setNodeTypeValue(nodeType);
		this.param0ExpressionId = param0ExpressionId;
		this.bodyExprId = bodyExprId;
		this.leftExprId = leftExprId;
		this.rightExprId = rightExprId;
		this.memberAccessObjectExprId = memberAccessObjectExprId;
		this.memberAccessObjectMember = memberAccessObjectMember;
		this.memberAccessIsNavigation = memberAccessIsNavigation;

		this.constantValue = constantValue;
		setConstantAtomicTypeEnumValue(constantAtomicTypeEnum);
		this.parameterName = parameterName;
		setParameterDataTypeEnumValue(parameterDataTypeEnum);
		this.parameterDataTypeId = parameterDataTypeId;
		this.parameterRefId = parameterRefId;
		this.testExprId = testExprId;
		this.ifTrueExprId = ifTrueExprId;
		this.ifFalseExprId = ifFalseExprId;
		this.expressionMapperId = expressionMapperId;
	}

	public Long getExpressionMapperId() {
		return expressionMapperId;
	}

	public void setExpressionMapperId(Long expressionMapperId) {
		this.expressionMapperId = expressionMapperId;
	}

	/**
	 * Overridden and ignored by Jackson, so the code is neither written to nor read from JSON, and
	 * calls made through the superclass type reach this class's own field.
	 */
	@Override
	@JsonIgnore
	public String getEntityCode() {
		return entityCode;
	}

	@Override
	@JsonIgnore
	public void setEntityCode(String value) {
		entityCode = value;
	}

	@JsonIgnore
	public Long getRootExprId() {
		return rootExprId;
	}

	@JsonIgnore
	public void setRootExprId(Long value) {
		rootExprId = value;
	}


	@JsonIgnore
	public NodeType getNodeType() {
		return nodeType;
	}

	@JsonIgnore
	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * Unboxes through getNodeType, so it throws NullPointerException when no node type is set, as
	 * after the no-argument constructor.
	 */
	public int getNodeTypeValue() {
		return this.getNodeType().getValue();
	}

	/**
	 * Jackson reads the JSON node type through this int setter, because setNodeType is ignored;
	 * NodeType.valueOf does the conversion.
	 */
	public void setNodeTypeValue(int nodeType) {
		this.setNodeType(NodeType.valueOf(nodeType));
	}

	public Long getParam0ExpressionId() {
		return param0ExpressionId;
	}

	public void setParam0ExpressionId(Long param0ExpressionId) {
		this.param0ExpressionId = param0ExpressionId;
	}

	public Long getBodyExprId() {
		return bodyExprId;
	}

	public void setBodyExprId(Long bodyExprId) {
		this.bodyExprId = bodyExprId;
	}

	public Long getLeftExprId() {
		return leftExprId;
	}

	public void setLeftExprId(Long leftExprId) {
		this.leftExprId = leftExprId;
	}

	public Long getRightExprId() {
		return rightExprId;
	}

	public void setRightExprId(Long rightExprId) {
		this.rightExprId = rightExprId;
	}

	public Long getMemberAccessObjectExprId() {
		return memberAccessObjectExprId;
	}

	public void setMemberAccessObjectExprId(Long memberAccessObjectExprId) {
		this.memberAccessObjectExprId = memberAccessObjectExprId;
	}

	public String getMemberAccessObjectMember() {
		return memberAccessObjectMember;
	}

	public void setMemberAccessObjectMember(String memberAccessObjectMember) {
		this.memberAccessObjectMember = memberAccessObjectMember;
	}

	public String getConstantValue() {
		return constantValue;
	}

	public void setConstantValue(String constantValue) {
		this.constantValue = constantValue;
	}

	/**
	 * Jackson ignores the enum accessors and uses the corresponding int value accessors instead.
	 */
	@JsonIgnore
	public DataTypeEnum getConstantAtomicTypeEnum() {
		return constantAtomicTypeEnum;
	}

	@JsonIgnore
	public void setConstantAtomicTypeEnum(DataTypeEnum constantAtomicTypeEnum) {
		this.constantAtomicTypeEnum = constantAtomicTypeEnum;
	}

	/**
	 * Returns null when no type is set, where getNodeTypeValue throws instead. The matching setter
	 * takes a primitive int, so a null read here cannot be passed back through it.
	 */
	public Integer getConstantAtomicTypeEnumValue() {
		if (this.getConstantAtomicTypeEnum() == null) {
			return null;
		}

		return this.getConstantAtomicTypeEnum().getValue();
	}

	public void setConstantAtomicTypeEnumValue(int constantAtomicTypeEnum) {
		this.setConstantAtomicTypeEnum(DataTypeEnum.valueOf(constantAtomicTypeEnum));
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	/**
	 * Jackson ignores the enum accessors and uses the corresponding int value accessors instead.
	 */
	@JsonIgnore
	public DataTypeEnum getParameterDataTypeEnum() {
		return parameterDataTypeEnum;
	}

	@JsonIgnore
	public void setParameterDataTypeEnum(DataTypeEnum parameterDataTypeEnum) {
		this.parameterDataTypeEnum = parameterDataTypeEnum;
	}

	/**
	 * Follows the same null rule as getConstantAtomicTypeEnumValue, for the parameter's type.
	 */
	public Integer getParameterDataTypeEnumValue() {
		if (this.getParameterDataTypeEnum() == null) {
			return null;
		}

		return this.getParameterDataTypeEnum().getValue();
	}

	/**
	 * Converts via DataTypeEnum.valueOf; only the enum setter can store null here.
	 */
	public void setParameterDataTypeEnumValue(int parameterDataTypeEnum) {
		this.setParameterDataTypeEnum(DataTypeEnum.valueOf(parameterDataTypeEnum));
	}

	public Long getParameterDataTypeId() {
		return parameterDataTypeId;
	}

	public void setParameterDataTypeId(Long parameterDataTypeId) {
		this.parameterDataTypeId = parameterDataTypeId;
	}

	/**
	 * A boxed Boolean, so it can be null, and the get-prefixed name makes Jackson see the property
	 * memberAccessIsNavigation.
	 */
	public Boolean getMemberAccessIsNavigation() {
		return memberAccessIsNavigation;
	}

	public void setMemberAccessIsNavigation(Boolean memberAccessIsNavigation) {
		this.memberAccessIsNavigation = memberAccessIsNavigation;
	}

	public Long getParameterRefId() {
		return parameterRefId;
	}

	public void setParameterRefId(Long parameterRefId) {
		this.parameterRefId = parameterRefId;
	}

	public Long getIfTrueExprId() {
		return ifTrueExprId;
	}

	public void setIfTrueExprId(Long ifTrueExprId) {
		this.ifTrueExprId = ifTrueExprId;
	}

	public Long getIfFalseExprId() {
		return ifFalseExprId;
	}

	public void setIfFalseExprId(Long ifFalseExprId) {
		this.ifFalseExprId = ifFalseExprId;
	}

	public Long getTestExprId() {
		return testExprId;
	}

	public void setTestExprId(Long testExprId) {
		this.testExprId = testExprId;
	}
}
