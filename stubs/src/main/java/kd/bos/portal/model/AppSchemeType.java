// Stand-in for the host platform: kinds of portal app scheme.
package kd.bos.portal.model;

public enum AppSchemeType {
    USERSCHEME
}
