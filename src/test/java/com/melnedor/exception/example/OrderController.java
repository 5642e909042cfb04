/*
 * Serves in-memory orders for the example. The constructor seeds ids 1 and 2 with quantities 2 and
 * 5, save assigns the next id from a shared counter, and find throws ObjectNotFoundException for
 * unknown ids. The JSON and page handlers both go through find, so a missing id raises the same
 * exception in either style, and create checks the quantity before saving.
 */
package com.melnedor.exception.example;

import com.melnedor.exception.ObjectNotFoundException;
import com.melnedor.exception.WrapBindException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 示例订单控制器，订单保存在内存中
 *
 */
@Controller
public class OrderController {

	/**
	 * Concurrent map, since the one controller instance serves parallel requests.
	 */
	private final Map<Long, Order> orders = new ConcurrentHashMap<Long, Order>();

	/**
	 * Starts at 0, so the first save gets id 1.
	 */
	private final AtomicLong ids = new AtomicLong();

	public OrderController() {
		save(new Order(), 2);
		save(new Order(), 5);
	}

	@GetMapping("/api/orders/{id}")
	@ResponseBody
	public Order get(@PathVariable long id) {
		return find(id);
	}

	@GetMapping("/orders/{id}")
	public String page(@PathVariable long id, Model model) {
		model.addAttribute("order", find(id));
		// The view resolver prints the "order" attribute under this view name.
		return "order";
	}

	/**
	 * 无法绑定的数量由Spring抛出BindException，小于1的数量以WrapBindException抛出
	 */
	@PostMapping("/api/orders")
	@ResponseBody
	public Order create(Order order) {
		// A missing quantity parameter leaves the field at 0 and is rejected too; non-numeric
		// values never get here because binding fails first.
		if (order.getQuantity() < 1) {
			// The field error uses the field name "quantity", which becomes the Error name in the
			// response.
			BindingResult bindingResult = new BeanPropertyBindingResult(order, "order");
			bindingResult.rejectValue("quantity", "Min", "quantity must be at least 1");
			throw new WrapBindException(bindingResult);
		}
		// save replaces any id bound from the request with the next counter value.
		return save(order, order.getQuantity());
	}

	private Order save(Order order, int quantity) {
		order.setId(ids.incrementAndGet());
		order.setQuantity(quantity);
		orders.put(order.getId(), order);
		return order;
	}

	private Order find(long id) {
		Order order = orders.get(id);
		if (order == null) {
			// The id text goes into the exception; the tests' message "Order 42 not found" shows
			// it.
			throw new ObjectNotFoundException(String.valueOf(id));
		}
		return order;
	}

	public static class Order {

		private long id;

		private int quantity;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

	}

}
