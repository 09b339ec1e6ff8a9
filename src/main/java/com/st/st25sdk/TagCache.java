package com.st.st25sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache of a tag: the objects holding tag content that can be served without reading the tag.
 * An object that implements CacheInterface keeps its own validity; any other object is valid
 * while it is in the cache, and leaves it when the cache is invalidated.
 */
public class TagCache implements CacheInterface {

    private List<Object> mCachedObjects = new ArrayList<Object>();
    private boolean mCacheActivated = true;

    public void add(Object cachedObject) {
        if ((cachedObject != null) && !mCachedObjects.contains(cachedObject)) {
            mCachedObjects.add(cachedObject);
        }
    }

    public void remove(Object cachedObject) {
        mCachedObjects.remove(cachedObject);
    }

    public boolean isCacheValid(Object cachedObject) {
        if (!mCacheActivated || (cachedObject == null) || !mCachedObjects.contains(cachedObject)) {
            return false;
        }
        return !(cachedObject instanceof CacheInterface) || ((CacheInterface) cachedObject).isCacheValid();
    }

    private List<CacheInterface> getCacheInterfaces() {
        List<CacheInterface> list = new ArrayList<CacheInterface>();
        for (Object cachedObject : mCachedObjects) {
            if (cachedObject instanceof CacheInterface) {
                list.add((CacheInterface) cachedObject);
            }
        }
        return list;
    }

    @Override
    public void invalidateCache() {
        List<CacheInterface> cacheInterfaces = getCacheInterfaces();
        for (CacheInterface cacheInterface : cacheInterfaces) {
            cacheInterface.invalidateCache();
        }
        mCachedObjects.retainAll(cacheInterfaces);
    }

    @Override
    public void validateCache() {
        for (CacheInterface cacheInterface : getCacheInterfaces()) {
            cacheInterface.validateCache();
        }
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
        for (CacheInterface cacheInterface : getCacheInterfaces()) {
            cacheInterface.activateCache();
        }
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
        for (CacheInterface cacheInterface : getCacheInterfaces()) {
            cacheInterface.deactivateCache();
        }
    }

    @Override
    public void updateCache() throws STException {
        for (CacheInterface cacheInterface : getCacheInterfaces()) {
            cacheInterface.updateCache();
        }
    }

    @Override
    public boolean isCacheValid() {
        if (!mCacheActivated) {
            return false;
        }
        for (CacheInterface cacheInterface : getCacheInterfaces()) {
            if (!cacheInterface.isCacheValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCacheActivated() {
        return mCacheActivated;
    }
}
