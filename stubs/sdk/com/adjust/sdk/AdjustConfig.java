/*
 * Stand-in for the Adjust SDK's configuration: holds what Adjust.onCreate writes to the log.
 */
package com.adjust.sdk;

import android.content.Context;

public final class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String environment;
    LogLevel logLevel;
    boolean eventBufferingEnabled;

    /**
     * The context and appToken are dropped here, unlike the Adjust SDK, which keeps the app token.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setEventBufferingEnabled(Boolean eventBufferingEnabled) {
        this.eventBufferingEnabled = eventBufferingEnabled;
    }
}
