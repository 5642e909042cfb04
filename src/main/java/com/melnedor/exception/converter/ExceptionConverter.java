package com.melnedor.exception.converter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.method.HandlerMethod;

/**
 * 异常转换器接口
 *
 */
public interface ExceptionConverter {

	/**
	 * 转换异常信息<br>
	 * 根据异常信息、请求和参数处理器解析出异常详细信息
	 *
	 * @param request 当前请求
	 * @param handlerMethod 当前请求在Controller中的方法
	 * @param directEx 异常根因
	 * @param srcEx 源异常
	 * @return 返回的信息，一般为错误信息对象
	 */
	public Object convert(final HttpServletRequest request, final HandlerMethod handlerMethod,
			final Exception directEx, final Exception srcEx);

	/**
	 * 是否能转换当前异常<br>
	 * 由于转换器顺序执行，若有一个转换器可以转换即跳出，不再进行后续执行
	 *
	 * @param exName 异常类名
	 * @return 是否能转换指定异常
	 */
	public boolean canConvert(String exName);

}
