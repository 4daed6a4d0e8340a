/*
 * JAXB root element that holds an ordered list of rule items, serialised as repeated rule
 * elements. add and update append items built by the Item factories, and out writes the whole
 * project to a file through XmlUtils.
 */
package com.quanetia.dev.xml;

import com.quanetia.dev.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Project {

	@XmlElement(name = "rule")
	private List<Item> items = new ArrayList<Item>();

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Items keep insertion order, and nothing here checks for duplicates.
	 */
	public void add(String text) {
		items.add(Item.getAddItem(text));
	}

	public void update(String text) {
		items.add(Item.getUpdateItem(text));
	}

	public void out(String file) {
		XmlUtils.convertBeanToXml(this, file);
	}
}
