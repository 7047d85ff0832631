/*
 * An ad action: a type string plus a key/value definition map. Both start empty rather than null,
 * and toString prints them as a block that ends with a dashed line.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

import java.util.HashMap;
import java.util.Map;

public class Action implements IAction {
	String type = "";
	Map<String, String> definition = new HashMap<>();

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Map<String, String> getDefinition() {
		return definition;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		sb.append("type: ").append(type).append("\n");
		sb.append("definition: ").append(definition).append("\n");
		sb.append("-----------------------------").append("\n");

		return sb.toString();
	}
}
