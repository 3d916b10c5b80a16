package net.quaritor.comm;

/**
 * Stand-in for the comm library's notify types (the maker's library, not served).
 */
public enum NotifyType {
    EFOTA_LOG
}
