/*
 * ServiceException carrying the missing object's name as its src.
 */
package com.melnedor.exception;

public class ObjectNotFoundException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String objName, String message, Throwable cause) {
		super(objName, message, cause);
	}

	public ObjectNotFoundException(String objName, String message) {
		super(objName, message);
	}

	/**
	 * The cast picks the Object-src overload; without it objName would become the exception
	 * message instead.
	 */
	public ObjectNotFoundException(String objName, Throwable cause) {
		super((Object) objName, cause);
	}

	public ObjectNotFoundException(String objName) {
		super((Object) objName);
	}


}
