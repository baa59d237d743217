package com.meldevik.util;

/**
 * A table header renderer that can be drawn pressed in, as a column whose sort or filter is in
 * use.
 */
public interface Depressible {
	public boolean getIsPressed();

	public void setIsPressed(boolean value);
}
