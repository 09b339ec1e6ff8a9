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

    public void add(Object obj) {
        if ((obj != null) && !mCachedObjects.contains(obj)) {
            mCachedObjects.add(obj);
        }
    }

    public void remove(Object obj) {
        mCachedObjects.remove(obj);
    }

    public boolean isCacheValid(Object obj) {
        if (!mCacheActivated || (obj == null) || !mCachedObjects.contains(obj)) {
            return false;
        }
        return !(obj instanceof CacheInterface) || ((CacheInterface) obj).isCacheValid();
    }

    private List<CacheInterface> getCacheInterfaces() {
        List<CacheInterface> list = new ArrayList<CacheInterface>();
        for (Object obj : mCachedObjects) {
            if (obj instanceof CacheInterface) {
                list.add((CacheInterface) obj);
            }
        }
        return list;
    }

    @Override
    public void invalidateCache() {
        List<CacheInterface> cacheInterfaces = getCacheInterfaces();
        for (CacheInterface obj : cacheInterfaces) {
            obj.invalidateCache();
        }
        mCachedObjects.retainAll(cacheInterfaces);
    }

    @Override
    public void validateCache() {
        for (CacheInterface obj : getCacheInterfaces()) {
            obj.validateCache();
        }
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
        for (CacheInterface obj : getCacheInterfaces()) {
            obj.activateCache();
        }
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
        for (CacheInterface obj : getCacheInterfaces()) {
            obj.deactivateCache();
        }
    }

    @Override
    public void updateCache() throws STException {
        for (CacheInterface obj : getCacheInterfaces()) {
            obj.updateCache();
        }
    }

    @Override
    public boolean isCacheValid() {
        if (!mCacheActivated) {
            return false;
        }
        for (CacheInterface obj : getCacheInterfaces()) {
            if (!obj.isCacheValid()) {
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
