/*
 * Carries one Amazon receipt as package-private fields, set either by the six-argument constructor
 * or by Jackson, which pairs each field with its getter. Both conversions build a new ObjectMapper
 * for each call. On failure they log the error and return null instead of throwing.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.amazon.device.iap.model.ProductType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64;

import java.io.IOException;
import java.util.Date;

/**
 * Amazon receipt in the form the purchases server reads with store_version=2. toJson gives the
 * Base64 of the JSON (the receipt slot of SendReceipt); fromJson reads the plain JSON back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonReceipt2 {

	ProductType productType;
	String productId;
	Date purchaseDate;
	Date cancelDate;
	String receiptId;
	String userId;

	/**
	 * Jackson needs this no-argument constructor in fromJson.
	 */
	public AmazonReceipt2() {
	}

	public AmazonReceipt2(ProductType productType, String sku, Date purchaseDate, Date cancelDate, String receiptId, String userId) {
		this.productType = productType;
		// The sku argument is stored as productId, so the JSON carries it under the key productId.
		this.productId = sku;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
		this.receiptId = receiptId;
		this.userId = userId;
	}

	public ProductType getProductType() {
		return productType;
	}

	public String getProductId() {
		return productId;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getUserId() {
		return userId;
	}

	public String toJson() {
		try {
			// Writes the getters' properties as JSON bytes, then Base64-encodes them. Under
			// Jackson's default settings the Date fields are written as epoch milliseconds.
			return Base64.encode(new ObjectMapper().writeValueAsBytes(this));
		} catch (IOException e) {
			XRLog.e("AmazonReceipt2.toJson: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null for null or unreadable text.
	 */
	public static AmazonReceipt2 fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			// Unknown keys are skipped by the class annotation. Malformed JSON or a type mismatch
			// lands in the catch.
			return new ObjectMapper().readValue(json, AmazonReceipt2.class);
		} catch (IOException e) {
			XRLog.e("AmazonReceipt2.fromJson: " + e.getMessage());
			return null;
		}
	}
}
