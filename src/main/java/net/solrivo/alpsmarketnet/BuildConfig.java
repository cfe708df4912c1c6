package net.solrivo.alpsmarketnet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
