// Stand-in for the OpenFeint online service, which is gone: a leaderboard is only its id here.
package com.openfeint.api.resource;

public class Leaderboard {
    public String resourceID;

    public Leaderboard(String resourceID) {
        this.resourceID = resourceID;
    }
}
