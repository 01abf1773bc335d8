/*
 * Carries the product and module a receiver is built with, and exposes their names and objects.
 */
package com.calvodex.integrations;

/**
 * What a receiver is created with: the product and the module being synced. The product and the
 * integrated product are both the plugin.
 */
public class IntegrationContext {
	private final Product product;
	private final Module module;

	public IntegrationContext(Product product, Module module) {
		this.product = product;
		this.module = module;
	}

	public String getProductName() {
		return product.getName();
	}

	public String getIntegratedProductName() {
		return product.getName();
	}

	public Product getIntegratedProduct() {
		return product;
	}

	public String getModuleName() {
		return module.getName();
	}

	/**
	 * This is the same Module instance IntegrationHandler fills with the run's params, so the
	 * receiver sees them.
	 */
	public Module getModule() {
		return module;
	}
}
