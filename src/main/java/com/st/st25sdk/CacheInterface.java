package com.st.st25sdk;

/**
 * An object that keeps a copy of tag content and can serve it without reading the tag again.
 */
public interface CacheInterface {

    void invalidateCache();

    void validateCache();

    void activateCache();

    void deactivateCache();

    /**
     * Reads the content again from the tag.
     */
    void updateCache() throws STException;

    boolean isCacheValid();

    boolean isCacheActivated();
}
