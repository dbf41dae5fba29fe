/*
 * Enumerates four result-action constants, with NONE as the no-action value.
 */
package app.scan.result;

public enum ResultAction {
	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
	NONE
}
