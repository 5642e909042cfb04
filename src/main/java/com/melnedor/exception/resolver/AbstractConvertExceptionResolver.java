/*
 * Spring MVC resolver that turns a handler-method exception into a ModelAndView through a list of
 * ExceptionConverters. It optionally follows the cause chain, picks the first converter accepting
 * the class name or a superclass name, converts, and lets the subclass build the view. If a view
 * comes back it sets an HTTP status and stores the converted result in the model. Converter and
 * status lookups are cached per exception class.
 */
package com.melnedor.exception.resolver;

import com.melnedor.exception.converter.ExceptionConverter;
import com.melnedor.exception.domain.Fault;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerMethodExceptionResolver;
import org.springframework.web.util.WebUtils;

public abstract class AbstractConvertExceptionResolver extends AbstractHandlerMethodExceptionResolver {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConvertExceptionResolver.class);

	/**
	 * 状态码缓存中的标记值，表示该异常没有配置状态码
	 */
	private static final int statusCodeCacheNull = -999;

	public static final int DEFAULT_STATUS_CODE = 500;

	public static final String DEFAULT_RESULT_ATTRIBUTE = "exception";

	/**
	 * Maps each exception class to its configured status or the not-configured marker, since
	 * ConcurrentHashMap cannot hold null values.
	 */
	private final Map<Class<?>, Integer> exceptionStatusCodeCache = new ConcurrentHashMap<Class<?>, Integer>(32);

	/**
	 * Maps each exception class to the converter found for it, including one inherited from a
	 * superclass.
	 */
	private final Map<Class<?>, ExceptionConverter> exceptionConvertersCache = new ConcurrentHashMap<Class<?>, ExceptionConverter>(32);

	private List<ExceptionConverter> converters;

	private String resultAttribute = DEFAULT_RESULT_ATTRIBUTE;

	private Integer defaultStatusCode = DEFAULT_STATUS_CODE;

	private Map<String, Integer> statusCodes = new HashMap<String, Integer>();

	private boolean traceCause = true;

	/**
	 * 默认的状态码<br>
	 * 一般为500类异常
	 */
	public void setDefaultStatusCode(int defaultStatusCode) {
		this.defaultStatusCode = defaultStatusCode;
	}

	public Integer getDefaultStatusCode() {
		return defaultStatusCode;
	}

	/**
	 * 异常转换结果在视图模型中的参数名，<br>
	 * 当{@link #doResolve(HttpServletRequest, HttpServletResponse, HandlerMethod, Exception, Object)}返回的视图不为空时有效
	 */
	public void setResultAttribute(String resultAttribute) {
		this.resultAttribute = resultAttribute;
	}

	public String getResultAttribute() {
		return resultAttribute;
	}

	public boolean isTraceCause() {
		return traceCause;
	}

	/**
	 * 可追踪异常根因
	 */
	public void setTraceCause(boolean traceCause) {
		this.traceCause = traceCause;
	}

	/**
	 * 设置各个异常的状态码<br>
	 * 支持多层继承，取下一个遇到的最底层的继承异常的状态码<br>
	 * 向上寻找，直到Throwable，（若不存在，情况由{@link #determineStatusCode(Exception)}方法决定）
	 */
	public void setStatusCodes(Properties statusCodes) {
		// Entries are added without clearing the map; a non-integer value makes new Integer throw
		// NumberFormatException. Caches are not cleared, so changes after a class's first lookup
		// do not affect it.
		Enumeration<?> enumeration = statusCodes.propertyNames();
		while (enumeration.hasMoreElements()) {
			String exName = (String) enumeration.nextElement();
			Integer statusCode = new Integer(statusCodes.getProperty(exName));
			this.statusCodes.put(exName, statusCode);
		}
	}

	public void addStatusCode(String exName, int statusCode) {
		statusCodes.put(exName, statusCode);
	}

	public List<ExceptionConverter> getConverters() {
		// A fresh empty list is returned when none is set, so adding to it changes nothing; init
		// implementations test it for emptiness.
		if (converters == null) {
			return new ArrayList<ExceptionConverter>();
		}
		return converters;
	}

	public void setConverters(List<ExceptionConverter> converters) {
		this.converters = converters;
	}

	/**
	 * @throws NullPointerException 如果找不到异常的转换器
	 */
	@Override
	protected ModelAndView doResolveHandlerMethodException(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod, Exception ex) {

		Exception resolvingEx = ex;

		if (isTraceCause()) {
			resolvingEx = getRootCause(ex);
			if (logger.isDebugEnabled()) {
				logger.debug("Exception root cause: " + resolvingEx, ex);
			}
		}

		// 根据转换后的结果进行视图解析以及状态码处理
		ExceptionConverter converter = determineConverter(resolvingEx);
		// The converter sees the root cause as directEx and the thrown exception as srcEx, while
		// status lookup and doResolve use the thrown exception.
		Object convertResult = converter.convert(request, handlerMethod, resolvingEx, ex);
		// 组装视图
		ModelAndView mv = doResolve(request, response, handlerMethod, ex, convertResult);
		if (mv != null) {
			Integer statusCode = resolveStatusCode(ex, convertResult);
			if (statusCode != null) {
				applyStatusCodeIfPossible(request, response, statusCode);
			}

			// 放入model中
			if (getResultAttribute() != null && !mv.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("异常结果在model中的属性名 '" + this.getResultAttribute() + "'");
				}
				mv.addObject(getResultAttribute(), convertResult);
			}
		}
		return mv;

	}

	protected Exception getRootCause(Exception ex) {
		// Follows getCause recursively and stops at a null cause or one that is not an Exception,
		// such as an Error; e.g. a ServletException wrapping a BindException yields the
		// BindException.
		Throwable throwable = ex.getCause();
		if (throwable != null && throwable instanceof Exception) {
			return getRootCause((Exception) throwable);
		}
		return ex;
	}

	protected void applyStatusCodeIfPossible(HttpServletRequest request, HttpServletResponse response, int statusCode) {
		// Status is left alone for include requests; otherwise it is set on the response and
		// exposed as the servlet error status attribute.
		if (!WebUtils.isIncludeRequest(request)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Applying HTTP status code " + statusCode);
			}
			response.setStatus(statusCode);
			request.setAttribute(WebUtils.ERROR_STATUS_CODE_ATTRIBUTE, statusCode);
		}
	}

	/**
	 * 重写此方法来组装ModelAndView
	 *
	 * @return 视图对象，返回null，将不在添加异常属性
	 */
	protected abstract ModelAndView doResolve(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod, Exception ex, Object convertResult);

	/**
	 * Resolve status code.
	 * <p>
	 * Uses the status code configured for the exception's class hierarchy, otherwise the negated code
	 * of a {@link Fault} result when that code is negative, otherwise the default status code.
	 *
	 * @see #determineStatusCode(Exception)
	 * @see #getDefaultStatusCode()
	 */
	protected Integer resolveStatusCode(Exception ex, Object convertResult) {
		// E.g. with nothing configured, a Fault with code -404 gives 404, while code 200 from
		// ServiceExceptionConverter or code 1 gives the default 500.
		Integer statusCode = determineStatusCode(ex);
		if (statusCode == null) {
			if (convertResult instanceof Fault) {
				final int code = ((Fault) convertResult).getCode();
				if (code < 0) {
					return -code;
				}
			}
			return getDefaultStatusCode();
		}
		return statusCode;
	}

	/**
	 * Determine the HTTP status code configured for the supplied exception.
	 * <p>
	 * The lookup result is cached per exception class.
	 *
	 * @param ex the exception for which to determine the HTTP status code
	 * @return the HTTP status code to use, or <code>null</code> if none is configured
	 */
	protected Integer determineStatusCode(Exception ex) {
		Class<?> c = ex.getClass();
		Integer statusCode = this.exceptionStatusCodeCache.get(c);
		if (statusCode == null) {
			statusCode = determineStatusCode(ex.getClass());
			this.exceptionStatusCodeCache.put(c, statusCode);
		}
		// Unboxing compares the number, so a configured status of -999 is also treated as not
		// configured.
		if (statusCode == statusCodeCacheNull) {
			return null;
		}
		return statusCode;
	}

	private Integer determineStatusCode(Class<?> ex) {
		// Look for its supported status code, first.
		String cn = ex.getName();
		if (this.statusCodes.containsKey(cn)) {
			return this.statusCodes.get(cn);
		}
		// If not found, then try recursion.
		if (ex.equals(Throwable.class)) {
			return statusCodeCacheNull;
		}
		return determineStatusCode(ex.getSuperclass());
	}

	/**
	 * 获取指定异常的转换器
	 */
	protected ExceptionConverter determineConverter(Exception ex) {
		return determineConverter(ex.getClass());
	}

	private ExceptionConverter determineConverter(Class<?> ex) {
		// First the cache, then the first converter in list order accepting the exact class name,
		// then the superclass; e.g. IllegalStateException passes RuntimeException and lands on the
		// converter accepting java.lang.Exception.
		if (exceptionConvertersCache.containsKey(ex)) {
			return exceptionConvertersCache.get(ex);
		}
		String exName = ex.getName();
		for (ExceptionConverter ec : getConverters()) {
			if (ec.canConvert(exName)) {
				exceptionConvertersCache.put(ex, ec);
				return ec;
			}
		}
		if (ex.equals(Throwable.class)) {
			return null;
		}
		ExceptionConverter cv = determineConverter(ex.getSuperclass());
		// If nothing matched up to Throwable, cv is null and this put throws NullPointerException.
		exceptionConvertersCache.put(ex, cv);
		return cv;
	}

	/**
	 * 初始化资源<br>
	 * 比如初始化异常转换器和视图异常转换器，给子类提供统一的扩展<br>
	 * <b>请记得使用{@link javax.annotation.PostConstruct}修饰此方法</b>
	 */
	protected abstract void init();

}
