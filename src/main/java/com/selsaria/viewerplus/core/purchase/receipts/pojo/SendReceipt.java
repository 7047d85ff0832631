/*
 * A plain bean whose getters and setters let Jackson map every field both ways. toJson gives the
 * text that is stored and posted, and fromJson rebuilds the bean from that text. Both log a
 * failure and return null instead of throwing.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;

import java.io.IOException;

/**
 * One store receipt as posted to the purchases server (sendReceipts); also the form kept in the
 * pending receipts preferences until the server accepts it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendReceipt {

	/**
	 * The store's receipt text; the Play manager puts the purchase's original JSON here.
	 */
	String receipt;
	/**
	 * Numeric value from Values.ReceiptType.getValue, for example 1 for an issue or 2 for a
	 * subscription.
	 */
	int type;
	String signature;
	/**
	 * Amount in currency units, for example 4990000 Play micros become 4.99. It is 0 when no
	 * product details were known.
	 */
	float price;
	String currency;
	String sku;

	/**
	 * Jackson needs this constructor to build the object in fromJson.
	 */
	public SendReceipt() {
	}

	public SendReceipt(String receipt, int type, String signature, float price, String currency, String sku) {
		this.receipt = receipt;
		this.type = type;
		this.signature = signature;
		this.price = price;
		this.currency = currency;
		this.sku = sku;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String toJson() {
		try {
			// Only properties that have a getter are written, so a field added without a getter
			// would not be sent.
			return new ObjectMapper().writeValueAsString(this);
		} catch (IOException e) {
			XRLog.e("SendReceipt.toJson: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null for null or unreadable text.
	 */
	public static SendReceipt fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			// Unknown keys are skipped by the class annotation. Keys missing from the text keep
			// their defaults, null for the strings and 0 for type and price.
			return new ObjectMapper().readValue(json, SendReceipt.class);
		} catch (IOException e) {
			XRLog.e("SendReceipt.fromJson: " + e.getMessage());
			return null;
		}
	}
}
