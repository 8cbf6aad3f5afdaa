/*
 * Stand-in for the applinks host application SPI: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;

/**
 * The application that hosts this plugin. The host application provides it.
 */
public interface InternalHostApplication {
    ApplicationId getId();

    String getName();
}
