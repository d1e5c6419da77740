package com.belnenex.client;

public final class BuildConfig {
}
