/*
 * Wraps a ConcurrentHashMap-backed key set as a Set: membership, size, clear and iteration
 * delegate to it. Remove and the bulk operations inherited from AbstractSet go through its
 * iterator, which is weakly consistent and does not throw ConcurrentModificationException.
 */
package com.elrotec.backgrounddownload.downloader;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe Set backed by a ConcurrentHashMap key set.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E>
{
    private final Set<E> m_Set = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(E e)
    {
        return m_Set.add(e);
    }

    @Override
    public boolean contains(Object o)
    {
        return m_Set.contains(o);
    }

    @Override
    public void clear()
    {
        m_Set.clear();
    }

    @Override
    public Iterator<E> iterator()
    {
        return m_Set.iterator();
    }

    @Override
    public int size()
    {
        return m_Set.size();
    }
}
