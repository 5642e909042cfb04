/*
 * Unit-tests the rules behind the resolvers without a running server. Each test instance builds a
 * static web context with English messages in its StaticMessageSource, sets it on a mock request
 * under the DispatcherServlet context attribute, and gives a ResponseBodyConvertExceptionResolver
 * two converters that share that source. Tests either call resolveStatusCode directly, resolve a
 * whole exception and read the Fault from the model, or run one converter and inspect the errors
 * it produced.
 */
package com.melnedor.exception.resolver;

import static org.junit.Assert.assertEquals;

import com.melnedor.exception.ObjectNotFoundException;
import com.melnedor.exception.ParamException;
import com.melnedor.exception.PermissionDeniedException;
import com.melnedor.exception.ServiceException;
import com.melnedor.exception.converter.ExceptionConverter;
import com.melnedor.exception.converter.impl.ServiceExceptionConverter;
import com.melnedor.exception.converter.impl.SimpleExceptionConverter;
import com.melnedor.exception.domain.Error;
import com.melnedor.exception.domain.Fault;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 各项功能所依赖的规则：状态码、转换器选择、异常根因、国际化编码与参数
 */
public class ConvertRulesTest {

	private final StaticWebApplicationContext context = new StaticWebApplicationContext();

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	private final ResponseBodyConvertExceptionResolver resolver = new ResponseBodyConvertExceptionResolver();

	public ConvertRulesTest() {
		request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		// Base message; test three gets "failed" from it when no more specific code is used.
		message("Exception.message", "failed");
		// Simple converter first, service converter second; for each exception the resolver takes
		// the converter nearest its class.
		resolver.setConverters(Arrays.<ExceptionConverter> asList(converter(new SimpleExceptionConverter()), converter(new ServiceExceptionConverter())));
	}

	@Test
	public void statusCodeIsConfiguredForHierarchyElseNegatedNegativeFaultCodeElseDefault() {
		// A configured entry also covers subclasses: PermissionDeniedException gets 409 through
		// ServiceException, ignoring the fault code.
		resolver.addStatusCode(ServiceException.class.getName(), 409);
		Fault fault = new Fault();
		// Without a matching entry, code -403 becomes status 403.
		fault.setCode(-403);
		assertEquals(409, (int) resolver.resolveStatusCode(new PermissionDeniedException("bob", "delete"), fault));
		assertEquals(403, (int) resolver.resolveStatusCode(new IllegalStateException(), fault));
		// A positive code with no entry falls back to 500.
		fault.setCode(1);
		assertEquals(500, (int) resolver.resolveStatusCode(new IllegalStateException(), fault));
	}

	@Test
	public void nearestConverterOfRootCauseOnlyWhenTraceCauseIsOn() {
		// With cause tracing on, the wrapped ObjectNotFoundException picks the service converter's
		// code; once it is off, the outer RuntimeException gets the simple converter's code.
		Exception ex = new RuntimeException(new ObjectNotFoundException("42"));
		assertEquals(ServiceExceptionConverter.DEFAULT_ERROR_CODE, resolve(ex).getCode());
		resolver.setTraceCause(false);
		assertEquals(SimpleExceptionConverter.DEFAULT_ERROR_CODE, resolve(ex).getCode());
	}

	@Test
	public void msgCodeComesFirstAndDeepMsgCodeWalksSuperclasses() {
		message("ServiceException.message", "service failed");
		message("custom.message", "custom");
		ParamException ex = new ParamException(null);
		SimpleExceptionConverter converter = converter(new SimpleExceptionConverter());
		// Without msgCode or deep lookup, ServiceException.message is ignored and the
		// Exception.message text "failed" is used.
		assertEquals("failed", errors(converter, ex));
		converter.setMsgCode("custom.message");
		// An explicit msgCode takes precedence over the default lookup.
		assertEquals("custom", errors(converter, ex));
		SimpleExceptionConverter deep = converter(new SimpleExceptionConverter());
		deep.setDeepMsgCode(true);
		// Deep lookup climbs from ParamException and stops at ServiceException.message before
		// reaching Exception.message.
		assertEquals("service failed", errors(deep, ex));
	}

	@Test
	public void srcArrayOrListGivesMessageArguments() {
		message("PermissionDeniedException.message", "{0} may not {1}");
		message("ParamException.message", "bad {0} and {1}");
		ServiceExceptionConverter converter = converter(new ServiceExceptionConverter());
		// The src "bob" and "delete" fill {0} and {1}.
		assertEquals("bob may not delete", ((Error) errors(converter, new PermissionDeniedException("bob", "delete"))).getMessage());
		// A List src gives the same positional arguments.
		assertEquals("bad a and b", ((Error) errors(converter, new ParamException(Arrays.asList("a", "b")))).getMessage());
	}

	private void message(String code, String message) {
		context.getStaticMessageSource().addMessage(code, Locale.ENGLISH, message);
	}

	private <T extends SimpleExceptionConverter> T converter(T converter) {
		converter.setMessageSource(context.getStaticMessageSource());
		return converter;
	}

	private Object errors(ExceptionConverter converter, Exception ex) {
		// Both converters here return a Fault, so the cast holds.
		return ((Fault) converter.convert(request, null, ex, ex)).getErrors();
	}

	private Fault resolve(Exception ex) {
		// Reads the Fault the resolver stores in its ModelAndView under the default result
		// attribute.
		return (Fault) resolver.resolveException(request, new MockHttpServletResponse(), null, ex).getModel().get(AbstractConvertExceptionResolver.DEFAULT_RESULT_ATTRIBUTE);
	}

}
