/*
 * Stand-in for atlassian-annotations: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.annotations.tenancy;

public enum TenancyScope {
    TENANTLESS,
    TENANTED
}
