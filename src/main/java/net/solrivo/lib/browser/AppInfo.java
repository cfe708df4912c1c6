package net.solrivo.lib.browser;

/**
 * Entry of MainActivity's installed-application list.
 */
public class AppInfo {
}
