/*
 * Stand-in for atlassian-event's publisher: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.event.api;

/**
 * Hands events to the listeners of the host application. The host application provides it.
 */
public interface EventPublisher {
    void publish(Object event);
}
