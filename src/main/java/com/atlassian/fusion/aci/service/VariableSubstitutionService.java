package com.atlassian.fusion.aci.service;

import com.atlassian.annotations.tenancy.TenancyScope;
import com.atlassian.annotations.tenancy.TenantAware;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringEscapeUtils;

@Named
public class VariableSubstitutionService {
  private static final String APPLICATION_NAME = "applicationName";
  /**
   * Matches only the literal {{#applicationName}}, with or without the hash. Group 1 is that
   * name, so every match has a key in substitutionMap; any other {{...}} text is left as it is.
   */
  private static final Pattern VARIABLE_SUBSTITUTION_PATTERN = Pattern.compile("\\{\\{#?(" + APPLICATION_NAME + ")\\}\\}");

  @TenantAware(value = TenancyScope.TENANTLESS, comment = "Lambda to get host application name, universal across tenants")
  private final Map<String, Supplier<String>> substitutionMap;

  @Inject
  public VariableSubstitutionService(
      @ComponentImport @Nonnull final InternalHostApplication hostApplication) {
    Preconditions.checkNotNull(hostApplication);
    // The supplier reads the host application name at each substitution, not once at construction.
    substitutionMap = ImmutableMap.of(APPLICATION_NAME,
        () -> escapeString(hostApplication.getName()));
  }

  @VisibleForTesting
  public String substituteVariables(final String descriptorTemplate) {
    final Matcher matcher = VARIABLE_SUBSTITUTION_PATTERN.matcher(descriptorTemplate);
    final StringBuffer stringBuffer = new StringBuffer();

    while (matcher.find()) {
        matcher.appendReplacement(stringBuffer,
            substitutionMap.get(matcher.group(1)).get());
    }
    matcher.appendTail(stringBuffer);

    return stringBuffer.toString();
  }

  @VisibleForTesting
  public String escapeString(final String input) {
    // Example: a name a"b becomes a\"b after JSON escaping, then a\\"b after quoting.
    // appendReplacement writes that back as a\"b, so the quote stays escaped in the descriptor.
    final String jsEscaped = StringEscapeUtils.escapeJson(input);
    // backslashes and dollar signs are quoted so Matcher.appendReplacement keeps them literal
    return Matcher.quoteReplacement(jsEscaped);
  }
}
