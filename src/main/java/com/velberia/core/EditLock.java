package com.velberia.core;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Guards edits of a shared object: setLocked(true) waits until no other thread edits it,
 * setLocked(false) lets the others in again.
 */
public class EditLock {
    private final Object target;
    private final ReentrantLock lock = new ReentrantLock();

    public EditLock(Object target) {
        this.target = target;
    }

    public void setLocked(boolean locked) {
        if (locked) {
            lock.lock();
        } else if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
