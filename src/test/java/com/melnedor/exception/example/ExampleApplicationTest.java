/*
 * Drives the example application through MockMvc to check how each failure reaches the client. The
 * Spring test runner builds a web context from ExampleApplication, and setUp wraps it in a fresh
 * MockMvc before every test. Each test sends one request to OrderController, which holds only
 * orders 1 and 2, and checks the status, view name and exact body written by the JSON resolver or
 * the plain-text view.
 */
package com.melnedor.exception.example;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 各项功能经示例应用的配置（组件扫描与init()注册转换器）进行测试
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = ExampleApplication.class)
public class ExampleApplicationTest {

	@Autowired
	private WebApplicationContext context;

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void responseBodyHandlerAnswersBusinessFaultAsJson() throws Exception {
		// Ids 42 and 7 are absent, so find throws ObjectNotFoundException; the status table turns
		// it into 404 while the fault code stays 200 with an unnamed Error.
		mvc.perform(get("/api/orders/42")).andExpect(status().isNotFound())
				.andExpect(content().string("{\"code\":200,\"errors\":{\"name\":null,\"message\":\"Order 42 not found\"}}"));
		mvc.perform(get("/api/orders/7")).andExpect(status().isNotFound())
				.andExpect(content().string("{\"code\":200,\"errors\":{\"name\":null,\"message\":\"Order 7 not found\"}}"));
	}

	@Test
	public void otherExceptionAnswersMessageOfItsClassCodes() throws Exception {
		// "abc" cannot become the long path variable; with no status entry for that failure the
		// answer is 500 with code 1 and the generic message.
		mvc.perform(get("/api/orders/abc")).andExpect(status().isInternalServerError())
				.andExpect(content().string("{\"code\":1,\"errors\":\"The request could not be handled\"}"));
	}

	@Test
	public void springBindExceptionAnswersFieldErrors() throws Exception {
		// Binding "abc" to the int quantity fails inside Spring, giving a BindException mapped to
		// 400 with one Error per field; only the prefix is checked because Spring writes the rest
		// of the message.
		mvc.perform(post("/api/orders").param("quantity", "abc")).andExpect(status().isBadRequest())
				.andExpect(content().string(startsWith("{\"code\":1,\"errors\":[{\"name\":\"quantity\",\"message\":\"Failed to convert property value")));
	}

	@Test
	public void wrapBindExceptionAnswersFieldErrors() throws Exception {
		// Quantity 0 binds but create rejects it, so the field error carries the default message
		// passed to rejectValue.
		mvc.perform(post("/api/orders").param("quantity", "0")).andExpect(status().isBadRequest())
				.andExpect(content().string("{\"code\":1,\"errors\":[{\"name\":\"quantity\",\"message\":\"quantity must be at least 1\"}]}"));
	}

	@Test
	public void pageHandlerGetsMappedViewWithFault() throws Exception {
		// The page path goes through the view resolver, whose mapping picks "notFound", and the
		// fault is printed after the view name.
		mvc.perform(get("/orders/42")).andExpect(status().isNotFound()).andExpect(view().name("notFound"))
				.andExpect(content().string("notFound {\"code\":200,\"errors\":{\"name\":null,\"message\":\"Order 42 not found\"}}"));
	}

	@Test
	public void pageHandlerGetsDefaultErrorViewForUnmappedException() throws Exception {
		// An unmapped exception falls to the default view "error" with the same fault the JSON
		// path gives.
		mvc.perform(get("/orders/abc")).andExpect(status().isInternalServerError()).andExpect(view().name("error"))
				.andExpect(content().string("error {\"code\":1,\"errors\":\"The request could not be handled\"}"));
	}

}
