/*
 * Jackson fills this class through setSkus. setSkus swaps a null list for an empty one, which
 * keeps getSkus non-null whether the list came from JSON or from the constructor.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the purchases server reply {"<authorizationId>": {"skus": [...]}}: the skus that
 * authorization unlocks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiptResponse {

	boolean valid;
	String message;
	List<String> skus = new ArrayList<String>();

	public ReceiptResponse() {
	}

	public ReceiptResponse(boolean valid, String message, List<String> skus) {
		this.valid = valid;
		this.message = message;
		setSkus(skus);
	}

	/**
	 * Never null.
	 */
	public List<String> getSkus() {
		return skus;
	}

	public void setSkus(List<String> skus) {
		// A null, from the constructor or from a JSON null, becomes a new empty list. A non-null
		// list is kept by reference.
		this.skus = skus != null ? skus : new ArrayList<String>();
	}

	@Override
	public String toString() {
		// Prints only the skus, not valid or message.
		return "skus: " + skus;
	}
}
