package de.calrirel.circa;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
