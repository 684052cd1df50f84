// Stand-in for expandablerecyclerview (com.thoughtbot:expandablerecyclerview, not served here): the
// groups with their expanded flags, and the mapping between flat adapter positions and
// group/child positions. A collapsed group takes one row; an expanded one takes 1 + its item count.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {
    public List<? extends ExpandableGroup<?>> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup<?>> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    /** Rows the group at groupIndex takes in the flat list. */
    private int numberOfVisibleItemsInGroup(int groupIndex) {
        if (expandedGroupIndexes[groupIndex]) {
            return groups.get(groupIndex).getItemCount() + 1;
        }
        return 1;
    }

    /** Total rows in the flat list. */
    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += numberOfVisibleItemsInGroup(i);
        }
        return count;
    }

    /** Resolves a flat position into its group (and child) position. */
    public ExpandableListPosition getUnflattenedPosition(int flatPos) {
        int adapted = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int groupItemCount = numberOfVisibleItemsInGroup(i);
            if (adapted == 0) {
                return new ExpandableListPosition(ExpandableListPosition.GROUP, i, -1, flatPos);
            } else if (adapted < groupItemCount) {
                return new ExpandableListPosition(ExpandableListPosition.CHILD, i, adapted - 1, flatPos);
            }
            adapted -= groupItemCount;
        }
        throw new IndexOutOfBoundsException("Unknown flat position " + flatPos);
    }

    /** Flat position of the group row of the group at groupIndex. */
    public int getFlattenedGroupIndex(int groupIndex) {
        int runningTotal = 0;
        for (int i = 0; i < groupIndex; i++) {
            runningTotal += numberOfVisibleItemsInGroup(i);
        }
        return runningTotal;
    }

    /** Flat position of the first child row of the group at groupIndex. */
    public int getFlattenedFirstChildIndex(int groupIndex) {
        return getFlattenedGroupIndex(groupIndex) + 1;
    }

    public int getExpandableGroupItemCount(ExpandableListPosition listPosition) {
        return groups.get(listPosition.groupPos).getItemCount();
    }

    public ExpandableGroup<?> getExpandableGroup(ExpandableListPosition listPosition) {
        return groups.get(listPosition.groupPos);
    }
}
