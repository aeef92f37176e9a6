package com.wn.wnbase.widgets.sortlistview;

/** A row of a sorted list: the shown name, its first letter ("A"-"Z" or "#") and the index of its source item. */
public class CityItem {
    private String name;
    private String sortLetters;
    private int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
