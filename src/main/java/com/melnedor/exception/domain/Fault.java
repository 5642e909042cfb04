/*
 * Mutable holder for a converter's result: an int code plus an errors payload that the JSON and
 * view output serialize as-is.
 */
package com.melnedor.exception.domain;

/**
 * 异常转换结果<br>
 * 包含错误码与错误信息，错误信息为字符串、{@link Error}或其列表
 *
 */
public class Fault {

	/**
	 * 错误码，为负数时其相反数作为HTTP状态码
	 */
	private int code;

	/**
	 * The tests see a String, a single Error or a list of Errors here.
	 */
	private Object errors;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getErrors() {
		return errors;
	}

	public void setErrors(Object errors) {
		this.errors = errors;
	}

}
