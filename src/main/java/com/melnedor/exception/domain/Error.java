/*
 * Immutable pair of an error name and its message, both set once through the constructor.
 */
package com.melnedor.exception.domain;

/**
 * 错误信息<br>
 * 错误名（如字段名、业务异常名）及其国际化信息
 *
 */
public class Error {

	/**
	 * May be null, as in the business-fault JSON the tests expect, which shows "name":null.
	 */
	private final String name;

	private final String message;

	public Error(String name, String message) {
		this.name = name;
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

}
