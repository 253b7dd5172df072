package com.linkedin.audiencenetwork.core.logging

/**
 * The levels of the SDK's logcat output. A level lets through itself and every level declared before it.
 */
enum class LogcatLoggingLevel {
    DISABLED,
    ERROR,
    WARN,
    INFO,
    DEBUG
}
