// Stand-in for the OpenFeint online service, which is gone: unlocked achievement ids are kept in
// memory, and the answer comes straight back through the callback.
package com.openfeint.api.resource;

import java.util.HashSet;
import java.util.Set;

public class Achievement {
    private static final Set<String> sUnlocked = new HashSet<String>();

    public String resourceID;

    public Achievement(String resourceID) {
        this.resourceID = resourceID;
    }

    public void unlock(UnlockCB cb) {
        boolean newUnlock;
        synchronized (sUnlocked) {
            newUnlock = sUnlocked.add(resourceID);
        }
        cb.onSuccess(newUnlock);
    }

    public interface UnlockCB {
        void onSuccess(boolean newUnlock);

        void onFailure(String exceptionMessage);
    }
}
