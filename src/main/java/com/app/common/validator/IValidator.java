package com.app.common.validator;

/**
 * An implementation may be a lambda, as ValidatorFactory registers.
 */
public interface IValidator {

	/**
	 * Checks a request's value against a rule's value.
	 */
	ValidatorResult validate(String value, String rule);
}
