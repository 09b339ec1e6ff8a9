package com.st.st25sdk;

/**
 * Privacy (untraceable) mode of a tag.
 */
public interface UntraceableModeInterface {

    enum UntraceableModeDefaultSettings {
        PRIVACY_BY_DEFAULT_DISABLED,
        PRIVACY_BY_DEFAULT_ENABLED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN
    }
}
