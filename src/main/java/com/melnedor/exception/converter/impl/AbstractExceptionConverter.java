/*
 * Base converter that wraps whatever a subclass's doConvert returns in a Fault together with this
 * converter's error code. convert calls the four-argument doConvert, which by default drops the
 * source exception and calls the abstract three-argument form.
 */
package com.melnedor.exception.converter.impl;

import com.melnedor.exception.converter.ExceptionConverter;
import com.melnedor.exception.domain.Fault;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;

public abstract class AbstractExceptionConverter implements ExceptionConverter {

	public static final int DEFAULT_ERROR_CODE = 1;

	/**
	 * Subclasses may replace it, as ServiceExceptionConverter does with 200.
	 */
	private int errorCode = DEFAULT_ERROR_CODE;

	@Override
	public Object convert(final HttpServletRequest request, final HandlerMethod handlerMethod, final Exception directEx, final Exception srcEx) {
		Fault re = new Fault();
		re.setCode(this.getErrorCode());
		re.setErrors(this.doConvert(request, handlerMethod, directEx, srcEx));
		return re;
	}

	@Override
	public boolean canConvert(String exName) {
		if (StringUtils.isEmpty(exName)) {
			return false;
		}
		// Matches only the exact name java.lang.Exception; since the resolver walks up
		// superclasses, this makes it the fallback for any exception no other converter claims.
		return exName.equals(Exception.class.getName());
	}

	/**
	 * 默认忽略源异常，委托给只接收异常根因的转换方法<br>
	 * 子类需要使用源异常时可重写此方法
	 */
	protected Object doConvert(final HttpServletRequest request, final HandlerMethod handlerMethod, final Exception directEx, final Exception srcEx) {
		return this.doConvert(request, handlerMethod, directEx);
	}

	/**
	 * 按具体的异常实现进行转换
	 */
	protected abstract Object doConvert(final HttpServletRequest request, final HandlerMethod handlerMethod, final Exception directEx);

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
