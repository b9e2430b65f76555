/*
 * Adds to JsonMessage the URL that a message is posted to. The reply types that implement it
 * return null.
 */
package com.pelsavio.virdroid.protocol;

public interface Request extends JsonMessage {
	String getEndpoint();
}
