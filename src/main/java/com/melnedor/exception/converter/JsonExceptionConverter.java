package com.melnedor.exception.converter;

/**
 * Json格式异常转换器<br>
 * 专用于非界面异常转换器实现<br>
 * <b>注意</b>：无论是默认的异常转换器解析器实现还是自定义的实现，都必须直接或间接的实现此接口或子类
 * 以便自动识别和默认的异常转换器解析器进行注册
 */
public interface JsonExceptionConverter extends ExceptionConverter {

}
