/*
 * Default converter: resolves a localized message for an exception from a list of candidate codes
 * built from its class, with the exception's own message as fallback text. getMsgCodes puts an
 * optional configured code first, getMsgCodesByClass builds and caches the class-based codes, and
 * getI18nMsg looks them up in the MessageSource for the request locale. Subclasses override
 * getMsgArguments and doConvert to supply arguments and other result shapes.
 */
package com.melnedor.exception.converter.impl;

import com.melnedor.exception.converter.JsonExceptionConverter;
import com.melnedor.exception.converter.ViewExceptionConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 简单异常转换器<br>
 * 此转换器默认已经支持国际化，其实现中的MsgCode应当优于父类的MsgCode，并且通过配置允许以异常类继承层次结构向上寻找国际化码<br>
 * 转换的结果为字符串即国际化信息<br>
 * <br>
 * 通过setMsgCode可以设置一个特殊异常的国际化编码
 * 后续遵循的国际化编码按此格式：类全路径名.message，不向下寻找，直到Exception
 * 如果必须项目中的所有的Exception，可以在i18n中直接配置Exception.message的国际化消息
 * 如果需要加上包的前缀，可以配置为全路径：全路径包.类全名
 *
 */
@Component
public class SimpleExceptionConverter extends AbstractExceptionConverter implements ViewExceptionConverter, JsonExceptionConverter {

	/**
	 * Resolves to this converter's own package name plus a dot.
	 */
	private static final String msgCodePrefix = SimpleExceptionConverter.class.getPackage().getName() + ".";
	private static final String msgCodeSuffix = ".message";

	/**
	 * 缓存异常类获取对应国际化编码，这里合作的是多种国际化编码的缓存
	 */
	private final Map<Class<?>, List<String>> exceptionMsgCodeCache = new ConcurrentHashMap<Class<?>, List<String>>(64);

	/**
	 * When set, it is tried before all class-based codes.
	 */
	private String msgCode;

	/**
	 * True walks each superclass for codes; false jumps straight to java.lang.Exception's codes.
	 */
	private boolean deepMsgCode = false;

	@Autowired
	private MessageSource messageSource;

	@Override
	protected Object doConvert(HttpServletRequest request, HandlerMethod handlerMethod, Exception directEx) {
		return this.getI18nMsg(request, getMessageSourceResolvable(directEx));
	}

	public String getMsgCode() {
		return msgCode;
	}

	/**
	 * 设置特殊异常的国际化编码
	 */
	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public boolean isDeepMsgCode() {
		return deepMsgCode;
	}

	public void setDeepMsgCode(boolean deepMsgCode) {
		this.deepMsgCode = deepMsgCode;
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * 获取国际化编码
	 */
	protected MessageSourceResolvable getMessageSourceResolvable(Exception ex) {
		List<String> codes = getMsgCodes(ex);
		// The exception message is the default text, so it is returned when no code resolves; if
		// it is null too, the MessageSource throws NoSuchMessageException.
		return new DefaultMessageSourceResolvable(codes.toArray(new String[codes.size()]), getMsgArguments(ex), ex.getMessage());
	}

	/**
	 * 获取默认的国际化编码优先级列表<br>
	 * 获取异常的国际化编码列表，顺序为特殊异常编码优先<br>
	 * <br>
	 * 注意：
	 * <ul>
	 * <li>返回的国际化编码是一个有序的List，国际化的处理中的查询会根据优先级进行顺序检索</li>
	 * <li>可以继承重写此方法，添加您想要的国际化编码</li>
	 * <li>如果继承重写，建议先调用父类的方法来获取根本的国际化编码，然后进行扩展</li>
	 * </ul>
	 */
	protected List<String> getMsgCodes(Exception ex) {
		// 复制一份，避免修改缓存中的列表
		List<String> codes = new ArrayList<String>(getDefaultMsgCodes(ex));
		String mc = getMsgCode();
		if (mc != null) {
			codes.add(0, mc);
		}
		return codes;
	}

	/**
	 * 获取默认的国际化编码优先级列表<br>
	 * <br>
	 * 注意：
	 * <ul>
	 * <li>返回的国际化编码是一个有序的List，国际化的处理中的查询会根据优先级进行顺序检索</li>
	 * <li>可以继承重写此方法，添加您想要的国际化编码</li>
	 * <li>如果继承重写，建议先调用父类的方法来获取根本的国际化编码，然后进行扩展</li>
	 * </ul>
	 */
	protected List<String> getDefaultMsgCodes(Exception ex) {
		return getMsgCodesByClass(ex.getClass());
	}

	/**
	 * 根据异常类进行国际化编码的生成<br>
	 * 路径处理优先级：
	 * <ol>
	 * <li>带包前缀的当前异常对象完整类名</li>
	 * <li>带包前缀的当前异常对象类名</li>
	 * <li>当前异常对象完整类名</li>
	 * <li>当前异常对象类名</li>
	 * <li>deepMsgCode时为父类的国际化编码，否则为Exception的国际化编码</li>
	 * </ol>
	 */
	private List<String> getMsgCodesByClass(Class<?> clazz) {
		// Lists are cached per class and never rebuilt, so changing deepMsgCode after a class's
		// first lookup does not change its codes; two threads may build the same list, and the
		// later put simply replaces the earlier one.
		List<String> codes = exceptionMsgCodeCache.get(clazz);
		if (codes == null) {
			codes = new ArrayList<String>();
			codes.add(msgCodePrefix + clazz.getName() + msgCodeSuffix);
			codes.add(msgCodePrefix + clazz.getSimpleName() + msgCodeSuffix);
			codes.add(clazz.getName() + msgCodeSuffix);
			codes.add(clazz.getSimpleName() + msgCodeSuffix);
			// Recursion stops at Exception; e.g. IllegalStateException without deepMsgCode gives
			// its four codes then Exception's four, eight in all, while deepMsgCode adds
			// RuntimeException's four in between.
			if (!clazz.equals(Exception.class)) {
				if (deepMsgCode) {
					codes.addAll(getMsgCodesByClass(clazz.getSuperclass()));
				} else {
					codes.addAll(getMsgCodesByClass(Exception.class));
				}
			}
			exceptionMsgCodeCache.put(clazz, codes);
		}
		return codes;
	}

	/**
	 * 获取国际化编码参数<br>
	 */
	protected Object[] getMsgArguments(Exception ex) {
		// Returning null means messages are resolved without arguments unless a subclass overrides
		// this.
		return null;
	}

	protected String getI18nMsg(HttpServletRequest request, MessageSourceResolvable resolvable) {
		// Built from the request to obtain its locale, or its own message lookup when no
		// MessageSource is set.
		RequestContext requestContext = new RequestContext(request);
		MessageSource messageSource = getMessageSource();
		if (messageSource != null) {
			return messageSource.getMessage(resolvable, requestContext.getLocale());
		} else {
			return requestContext.getMessage(resolvable);
		}
	}

}
