/*
 * Turns Spring BindException and WrapBindException into a list of per-field Error entries; any
 * other exception falls back to the inherited localized-message conversion. The list ends up as
 * the errors of a Fault with the inherited error code 1.
 */
package com.melnedor.exception.converter.impl;

import com.melnedor.exception.WrapBindException;
import com.melnedor.exception.domain.Error;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.method.HandlerMethod;

/**
 * 绑定异常处理器
 *
 */
@Component
public class BindExceptionConverter extends SimpleExceptionConverter {

	public BindExceptionConverter() {
		super();
	}

	@Override
	protected Object doConvert(HttpServletRequest request, HandlerMethod handlerMethod, Exception directEx) {
		if (directEx instanceof BindException) {
			return convertBindingResult(((BindException) directEx).getBindingResult());
		}
		if (directEx instanceof WrapBindException) {
			return convertBindingResult(((WrapBindException) directEx).getBindingResult());
		}
		return super.doConvert(request, handlerMethod, directEx);
	}
	
	/**
	 * Each error becomes one Error in binding-result order: a field error is keyed by its field,
	 * e.g. field age with message must be positive gives Error(age, must be positive), and
	 * anything else is keyed by its object name. Messages are the default texts and are not
	 * localized here.
	 */
	protected Object convertBindingResult(BindingResult bindingResult) {
		List<Error> msgs = new LinkedList<Error>();
		for (ObjectError error : bindingResult.getAllErrors()) {
			if (error instanceof FieldError) {
				FieldError fe = (FieldError) error;
				// 这里直接将属性名加入异常信息
				msgs.add(new Error(fe.getField(), error.getDefaultMessage()));
			} else {// 除去字段错误之外，其他错误此处一律涵盖
				// 这里直接将错误的领域对象名加入异常信息
				msgs.add(new Error(error.getObjectName(), error.getDefaultMessage()));
			}
		}
		return msgs;
	}

	@Override
	public boolean canConvert(String exName) {
		if (StringUtils.isEmpty(exName)) {
			return false;
		}
		// Exact names only; subclasses reach this converter through the resolver's superclass
		// walk.
		return exName.equals(BindException.class.getName()) || exName.equals(WrapBindException.class.getName());
	}

}
