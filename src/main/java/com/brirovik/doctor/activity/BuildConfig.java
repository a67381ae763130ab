package com.brirovik.doctor.activity;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
