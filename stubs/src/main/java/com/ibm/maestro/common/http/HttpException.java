// Stand-in for the vendor platform's HttpException: an exception carrying an HTTP status.
package com.ibm.maestro.common.http;

public class HttpException extends Exception {

	public HttpException(int status, String message) {
		super(status + " " + message);
	}
}
