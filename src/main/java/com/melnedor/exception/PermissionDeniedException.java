/*
 * ServiceException for a refused operation that stores user and option as a two-element src array.
 */
package com.melnedor.exception;

public class PermissionDeniedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String user, String option, String message, Throwable cause) {
		// ServiceExceptionConverter spreads this array as message arguments, so user is {0} and
		// option is {1}.
		super(new String[] { user, option }, message, cause);
	}

	public PermissionDeniedException(String user, String option) {
		super(new String[] { user, option });
	}

	public PermissionDeniedException(String user, String option, String message) {
		super(new String[] { user, option }, message);
	}

	public PermissionDeniedException(String user, String option, Throwable cause) {
		super(new String[] { user, option }, cause);
	}

}
