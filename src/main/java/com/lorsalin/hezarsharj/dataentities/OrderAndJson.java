/*
 * Groups a list of Order objects with a string named jsonContent.
 */
package com.lorsalin.hezarsharj.dataentities;

import java.util.List;

public class OrderAndJson {
	public List<Order> orders;
	public String jsonContent;
}
