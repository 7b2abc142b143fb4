/*
 * Outcome of an IValidator check: true when the value passed.
 */
package com.app.common.validator;

public class ValidatorResult {
	public boolean isSuccess;

	public ValidatorResult(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
