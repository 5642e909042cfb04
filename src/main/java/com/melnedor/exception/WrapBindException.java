/*
 * Carries a BindingResult as a ServiceException: the constructor hands it to the superclass as
 * src, and getBindingResult casts getSrc back.
 */
package com.melnedor.exception;

import org.springframework.validation.BindingResult;

/**
 * 绑定异常包装<br>
 * 在业务逻辑中，通过抛出此对象将绑定错误作为非受检异常通知控制层的异常解析器
 *
 */
public class WrapBindException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public WrapBindException(BindingResult bindingResult) {
		super(bindingResult);
	}

	public BindingResult getBindingResult() {
		return (BindingResult) getSrc();
	}

}
