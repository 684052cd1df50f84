// Stand-in for expandablerecyclerview (com.thoughtbot:expandablerecyclerview, not served here): a
// flat adapter position resolved to a group and, for child rows, the child's index.
package com.thoughtbot.expandablerecyclerview.models;

public class ExpandableListPosition {
    public static final int CHILD = 1;
    public static final int GROUP = 2;

    /** Index of the group in the group list. */
    public final int groupPos;
    /** Index of the child inside its group, -1 for a group row. */
    public final int childPos;
    /** The flat (adapter) position this was resolved from. */
    public final int flatListPos;
    /** {@link #CHILD} or {@link #GROUP}. */
    public final int type;

    ExpandableListPosition(int type, int groupPos, int childPos, int flatListPos) {
        this.type = type;
        this.groupPos = groupPos;
        this.childPos = childPos;
        this.flatListPos = flatListPos;
    }
}
