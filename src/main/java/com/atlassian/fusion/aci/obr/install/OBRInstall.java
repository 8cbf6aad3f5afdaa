/*
 * Declares an empty public class with no fields or methods.
 */
package com.atlassian.fusion.aci.obr.install;

public class OBRInstall {}
