/*
 * Resolves an exception to a view name by looking up its class name, or the name of its nearest
 * mapped superclass, in the configured exception mappings. When no mappings are set, it returns no
 * view. At startup, if no converters were given, it fills the converter list with every
 * ViewExceptionConverter bean in the application context. doResolve ignores the handler and the
 * convert result.
 */
package com.melnedor.exception.resolver;

import com.melnedor.exception.converter.ExceptionConverter;
import com.melnedor.exception.converter.ViewExceptionConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ViewConvertExceptionResolver extends AbstractConvertExceptionResolver {
	
	@Autowired
	private ApplicationContext applicationContext;

	public static final String DEFAULT_ERROR_VIEW = "error";

	/**
	 * Used only when the mappings hold no entry up to Throwable; replaceable through the setter.
	 */
	private String defaultErrorView = DEFAULT_ERROR_VIEW;

	private Properties exceptionMappings;

	public void setDefaultErrorView(String defaultErrorView) {
		this.defaultErrorView = defaultErrorView;
	}

	public void setExceptionMappings(Properties mappings) {
		this.exceptionMappings = mappings;
	}

	@Override
	protected ModelAndView doResolve(HttpServletRequest request,
			HttpServletResponse response, HandlerMethod handlerMethod, Exception ex, Object convertResult) {
		String viewName = this.determineViewName(ex);
		// A null result means this resolver produces no view, which happens whenever the mappings
		// are unset.
		if (viewName != null) {
			return new ModelAndView(viewName);
		} else {
			return null;
		}
	}

	protected String determineViewName(Exception ex) {
		// Even an empty Properties object turns on the class walk and so the fallback to the
		// default view; null turns off both.
		if(this.exceptionMappings != null) {
			return this.determineViewName(ex.getClass());
		}
		return null;
	}

	// Walks up the class hierarchy until a mapping is found, falling back to the default view at Throwable
	private String determineViewName(Class<?> ex) {
		String cn = ex.getName();
		// Keys are fully qualified class names, so a java.lang.RuntimeException entry also covers
		// IllegalStateException, reached one step up the walk.
		if(this.exceptionMappings.containsKey(cn)) {
			return this.exceptionMappings.getProperty(cn);
		}
		// The walk starts from a subclass of Exception, so it reaches Throwable before
		// getSuperclass could return null.
		if(ex.equals(Throwable.class)) {
			return this.defaultErrorView;
		}
		return this.determineViewName(ex.getSuperclass());
	}
	
	@Override
	@PostConstruct
	protected void init(){
		// Converters set explicitly are kept; the bean lookup runs only when the list is empty.
		if(this.getConverters().isEmpty()){
			List<ExceptionConverter> converters = new ArrayList<ExceptionConverter>();
			Map<String, ViewExceptionConverter> maps = this.applicationContext.getBeansOfType(ViewExceptionConverter.class);
			for(Map.Entry<String, ViewExceptionConverter> entry : maps.entrySet()){
				converters.add(entry.getValue());
			}
			this.setConverters(converters);
		}
	}

}
