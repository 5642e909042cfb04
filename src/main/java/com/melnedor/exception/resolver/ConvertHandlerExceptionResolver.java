/*
 * Single HandlerExceptionResolver that tries the JSON resolver first and the view resolver second,
 * returning the first non-null ModelAndView, or null so later resolvers can run.
 */
package com.melnedor.exception.resolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * 兼容界面异常解析以及Json异常解析
 *
 * @see {@link com.melnedor.exception.resolver.ResponseBodyConvertExceptionResolver}
 * @see {@link com.melnedor.exception.resolver.ViewConvertExceptionResolver}
 */
@Component
public class ConvertHandlerExceptionResolver implements HandlerExceptionResolver, Ordered {

	/**
	 * Integer.MAX_VALUE is the lowest precedence, so other ordered resolvers run before this one
	 * unless the order is changed.
	 */
	private int order = Integer.MAX_VALUE;

	@Autowired
	private ResponseBodyConvertExceptionResolver json;

	@Autowired
	private ViewConvertExceptionResolver view;

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// The JSON resolver returns null for handlers without @ResponseBody, which passes them to
		// the view resolver.
		ModelAndView mv = json.resolveException(request, response, handler, ex);
		if (mv != null) {
			return mv;
		}
		mv = view.resolveException(request, response, handler, ex);
		if (mv != null) {
			return mv;
		}
		return null;
	}

}
