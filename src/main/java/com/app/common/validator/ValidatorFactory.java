package com.app.common.validator;

import java.util.HashMap;

/**
 * Validators by rule type; "regex" matches the whole value against the rule's regular expression.
 */
public class ValidatorFactory {
	/**
	 * Filled only by the static block; getValidator only reads it.
	 */
	private static final HashMap<String, IValidator> validators = new HashMap<String, IValidator>();
	static {
		// String.matches needs the whole value to match: "[0-9]+" accepts "123" but not "a123".
		validators.put("regex", (value, rule) -> new ValidatorResult(value.matches(rule)));
	}

	/**
	 * Null for an unknown type.
	 */
	public static IValidator getValidator(String type) {
		return validators.get(type);
	}
}
