/*
 * Comparison operators for filter expressions, each flagged with whether it needs an argument.
 */
package ru.ralvotec.abi.gateway.document.model;

public enum FilterExpressionOperation {

	NoOp(false),
	Equals, NotEquals,
	GreaterThen, GreaterThenOrEquals,
	LesserThen, LesserThenOrEquals,
	IsNull(false), NotIsNull(false),
	StartsWith, EndsWith,
	Contains,
	;

	private final boolean requiresArgument;

	/**
	 * Delegates with true, so every constant without an explicit false, such as Equals or
	 * Contains, needs an argument. NoOp, IsNull and NotIsNull do not.
	 */
	private FilterExpressionOperation(){
		this(true);
	}
	
	private FilterExpressionOperation(boolean requiresArgument) {
		this.requiresArgument = requiresArgument;
	}

	public boolean isRequiresArgument() {
		return requiresArgument;
	}
	
}
