package se.obmevo.http;

/**
 * HTTP verbs a call can be made with.
 */
public enum HttpMethod {
	GET,
	POST,
	PUT
}
