/*
 * ServiceException for a bad parameter, keeping the offending value as src, which later feeds
 * message arguments.
 */
package com.melnedor.exception;

public class ParamException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ParamException(Object src, Throwable cause) {
		super(src, cause);
	}


	public ParamException(Object src) {
		super(src);
	}

}
