/*
 * Converts ServiceException and, through the resolver's superclass walk, its subclasses into an
 * Error holding the exception's name and a localized message. The error code is 200, and the
 * exception's src supplies the message arguments.
 */
package com.melnedor.exception.converter.impl;

import com.melnedor.exception.ServiceException;
import com.melnedor.exception.domain.Error;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;

@Component
public class ServiceExceptionConverter extends SimpleExceptionConverter {

	public static final int DEFAULT_ERROR_CODE = 200;

	public ServiceExceptionConverter() {
		super();
		setErrorCode(DEFAULT_ERROR_CODE);
	}

	@Override
	public Object doConvert(HttpServletRequest request, HandlerMethod handlerMethod, Exception ex) {
		if (ex instanceof ServiceException) {
			ServiceException se = (ServiceException) ex;
			String msg = getI18nMsg(request, getMessageSourceResolvable(ex));
			return new Error(se.getName(), msg);
		}
		return super.doConvert(request, handlerMethod, ex);
	}

	@Override
	protected Object[] getMsgArguments(Exception ex) {
		if (ex instanceof ServiceException) {
			Object o = ((ServiceException) ex).getSrc();
			// No src means the message is resolved without arguments.
			if (o == null) {
				return null;
			}
			// An array is used as-is, a List is copied to an array and any other value becomes a
			// single argument; e.g. PermissionDeniedException("u1", "read") yields {u1, read}.
			if (o instanceof Object[]) {
				return (Object[]) o;
			} else if (o instanceof List<?>) {
				List<?> l = (List<?>) o;
				return l.toArray(new Object[l.size()]);
			} else {
				return new Object[] { o };
			}
		}
		return super.getMsgArguments(ex);
	}

	@Override
	public boolean canConvert(String exName) {
		if (StringUtils.isEmpty(exName)) {
			return false;
		}
		return exName.equals(ServiceException.class.getName());
	}

}
