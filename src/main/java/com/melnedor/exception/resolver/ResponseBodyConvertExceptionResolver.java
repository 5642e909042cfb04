/*
 * Renders converted exceptions as JSON for handler methods marked @ResponseBody. shouldApplyTo
 * limits it to those methods, doResolve returns a Jackson JSON view that writes only the converted
 * result, and init collects every JsonExceptionConverter bean when no converters were set.
 */
package com.melnedor.exception.resolver;

import com.melnedor.exception.converter.ExceptionConverter;
import com.melnedor.exception.converter.JsonExceptionConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Json异常解析器<br>
 * 异常转换结果以Json视图返回<br>
 * <em>注意：此类实现和其子类默认提供给Spring进行组件扫描</em>
 *
 * <ul>
 * <li>通常情况下，被此解析器拦截的对象都是Ajax类型的请求</li>
 * <li>
 * 默认实现中，未找到具体异常的转换器的时候使用父类异常的转换器进行转换
 * 默认的异常转换器将返回异常描述对象，支持国际化
 * </li>
 * <li>只有在方法或其所在类上标注了@ResponseBody（包括@RestController）的面向Json数据的方法中才会被激活</li>
 * </ul>
 *
 */
@Component
public class ResponseBodyConvertExceptionResolver extends AbstractConvertExceptionResolver {

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * 对标注过@ResponseBody的对象有效
	 */
	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		boolean b = super.shouldApplyTo(request, handler);
		if (b) {
			if (handler != null && handler instanceof HandlerMethod) {
				HandlerMethod handlerMethod = (HandlerMethod) handler;
				MethodParameter returnType = handlerMethod.getReturnType();
				// Checks the return-type parameter, the method and the containing class;
				// findAnnotation also searches meta-annotations, so a class marked @RestController
				// qualifies.
				return (returnType.hasParameterAnnotation(ResponseBody.class) || returnType.getMethodAnnotation(ResponseBody.class) != null || AnnotationUtils.findAnnotation(
						returnType.getContainingClass(), ResponseBody.class) != null);
			}
		}
		// Handlers that are not HandlerMethods keep the superclass decision.
		return b;
	}

	@Override
	protected ModelAndView doResolve(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod, Exception ex, Object convertResult) {
		MappingJackson2JsonView view = new MappingJackson2JsonView();
		view.setModelKey(this.getResultAttribute());
		// The JSON body is the converted value itself rather than a map around it; the base
		// resolver adds that value because this ModelAndView has a view.
		view.setExtractValueFromSingleKeyModel(true);
		return new ModelAndView(view);
	}

	@PostConstruct
	@Override
	protected void init() {
		// Explicitly set converters win; otherwise all JsonExceptionConverter beans are used in
		// the returned map's iteration order, and since the first accepting converter wins, that
		// order decides overlapping claims.
		if (getConverters().isEmpty()) {
			List<ExceptionConverter> converters = new ArrayList<ExceptionConverter>();
			Map<String, JsonExceptionConverter> maps = applicationContext.getBeansOfType(JsonExceptionConverter.class);
			for (Map.Entry<String, JsonExceptionConverter> entry : maps.entrySet()) {
				converters.add(entry.getValue());
			}
			setConverters(converters);
		}
	}

}
