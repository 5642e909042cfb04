/*
 * Base runtime exception for business errors, carrying an optional src value and a name set only
 * through setName.
 */
package com.melnedor.exception;

/**
 * 业务异常基类<br>
 * 在业务逻辑中，通过抛出此对象来通知控制层的异常解析器
 *
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * 异常名
	 */
	private String name;

	/**
	 * Turned into message arguments by ServiceExceptionConverter.
	 */
	private Object src;

	public ServiceException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public ServiceException(String message) {
		this(null, message);
	}

	public ServiceException(Throwable cause) {
		// The null argument matches the (String, Throwable) overload, the more specific one, so
		// the message stays null instead of being taken from the cause.
		this(null, cause);
	}

	public ServiceException(Object src) {
		super();
		this.src = src;
	}

	public ServiceException(Object src, String message, Throwable cause) {
		super(message, cause);
		this.src = src;
	}

	public ServiceException(Object src, String message) {
		super(message);
		this.src = src;
	}

	public ServiceException(Object src, Throwable cause) {
		super(cause);
		this.src = src;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getSrc() {
		return src;
	}

	public void setSrc(Object src) {
		this.src = src;
	}
}
