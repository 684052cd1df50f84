// Stand-in for expandablerecyclerview (com.thoughtbot:expandablerecyclerview, not served here): told
// when a group row is clicked.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    /**
     * @param flatPos the flat (adapter) position of the clicked group row
     * @return true if the click expanded the group, false if it collapsed it
     */
    boolean onGroupClick(int flatPos);
}
