/*
 * Boots a Spring MVC application on embedded Tomcat and wires the library's exception resolvers
 * for demos and tests. main registers this class in an annotation web context behind a
 * DispatcherServlet mapped to "/", and component scanning of the library package picks up the
 * resolvers and the test OrderController. configure receives the three resolver beans, shares one
 * status-code table between the JSON and view resolvers, and gives the view resolver a view-name
 * mapping. Messages come from a "messages" bundle, and every view renders as plain text so tests
 * can read both the view name and the fault.
 */
package com.melnedor.exception.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnedor.exception.ObjectNotFoundException;
import com.melnedor.exception.WrapBindException;
import com.melnedor.exception.resolver.AbstractConvertExceptionResolver;
import com.melnedor.exception.resolver.ConvertHandlerExceptionResolver;
import com.melnedor.exception.resolver.ResponseBodyConvertExceptionResolver;
import com.melnedor.exception.resolver.ViewConvertExceptionResolver;

import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.Ordered;
import org.springframework.validation.BindException;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * 示例应用<br>
 * 以嵌入式Tomcat启动DispatcherServlet，按应用的方式扫描并配置本库的异常解析器
 *
 */
@Configuration
@EnableWebMvc
@ComponentScan("com.melnedor.exception")
public class ExampleApplication {

	/**
	 * 静态方法，使消息源的创建不依赖于此配置类的实例
	 */
	@Bean
	public static MessageSource messageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Looks up resource bundles named messages on the classpath, such as messages.properties.
		messageSource.setBasename("messages");
		return messageSource;
	}

	/**
	 * 页面：输出视图名及模型中的异常转换结果（订单页面为订单）
	 */
	@Bean
	public ViewResolver viewResolver() {
		ObjectMapper mapper = new ObjectMapper();
		// Every view name resolves to this same lambda View, so names like "notFound" or "error"
		// never fail to resolve.
		return (viewName, locale) -> (model, request, response) -> {
			// Prefers the fault the resolvers store under the default result attribute; ordinary
			// order pages fall back to the "order" model entry.
			Object shown = model.containsKey(AbstractConvertExceptionResolver.DEFAULT_RESULT_ATTRIBUTE) ? model.get(AbstractConvertExceptionResolver.DEFAULT_RESULT_ATTRIBUTE) : model.get("order");
			response.setContentType("text/plain;charset=UTF-8");
			// Writes the view name, a space, then the JSON, e.g. "notFound {...}", which is the
			// exact shape the tests match.
			response.getWriter().print(viewName + " " + mapper.writeValueAsString(shown));
		};
	}

	/**
	 * Spring calls this with the scanned resolver beans while the context starts.
	 */
	@Autowired
	public void configure(ConvertHandlerExceptionResolver resolver, ResponseBodyConvertExceptionResolver json, ViewConvertExceptionResolver view) {
		// Class name to HTTP status, e.g. ObjectNotFoundException to 404; the same table goes to
		// both resolvers so JSON and page answers agree.
		Properties statusCodes = new Properties();
		statusCodes.setProperty(ObjectNotFoundException.class.getName(), "404");
		statusCodes.setProperty(BindException.class.getName(), "400");
		statusCodes.setProperty(WrapBindException.class.getName(), "400");
		json.setStatusCodes(statusCodes);
		view.setStatusCodes(statusCodes);
		Properties mappings = new Properties();
		// Only the view resolver maps exceptions to view names; unmapped ones get its default
		// view, which the tests see as "error".
		mappings.setProperty(ObjectNotFoundException.class.getName(), "notFound");
		view.setExceptionMappings(mappings);
		// 先于@EnableWebMvc注册的默认异常解析器
		resolver.setOrder(Ordered.HIGHEST_PRECEDENCE);
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Reads the port system property, e.g. -Dport=9090, and uses 8080 when it is absent.
		tomcat.setPort(Integer.getInteger("port", 8080));
		// Creates the default connector so the server actually listens on the port.
		tomcat.getConnector();
		// Root context path with no document base.
		Context context = tomcat.addContext("", null);
		// 使应用的类加载器能扫描到此类所在的类路径（如exec:java的类路径）
		context.setParentClassLoader(ExampleApplication.class.getClassLoader());
		AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
		app.register(ExampleApplication.class);
		// Loading on startup refreshes the Spring context when Tomcat starts rather than on the
		// first request.
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(app)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "dispatcher");
		tomcat.start();
		// Blocks the main thread until the server shuts down.
		tomcat.getServer().await();
	}

}
