package com.meldevik.util;

/**
 * A column header that can show whether its column is the sort column and in which direction.
 */
public interface ISortIndicator {

    public boolean getIsSorting();

    public void setIsSorting(boolean value);

    public boolean getSortDescending();

    public void setSortDescending(boolean value);
}
