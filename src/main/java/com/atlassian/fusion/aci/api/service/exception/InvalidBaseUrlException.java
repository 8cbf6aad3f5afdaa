package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a lifecycle payload's base URL is not a URL.
 */
public class InvalidBaseUrlException extends InvalidPayloadException {
    public InvalidBaseUrlException(final String baseUrl, final Throwable cause) {
        super(String.format("The base url '%s' is not valid", baseUrl), cause);
    }
}
