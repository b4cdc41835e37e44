/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the answer arrived but could not be parsed into the request's result type. */
package com.duowan.mobile.netroid;

public class ParseError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public ParseError(Throwable cause) {
		super(cause);
	}
}
