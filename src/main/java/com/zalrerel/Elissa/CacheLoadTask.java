package com.zalrerel.Elissa;

/**
 * Marks the download cache service for the screens, which keep it in a field of this type.
 */
public interface CacheLoadTask {
}
