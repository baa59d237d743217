/*
 * Swing list model backed by an ArrayList of strings. Each mutator changes the list first and then
 * fires the matching interval event, so attached lists see the new size and contents.
 */
package com.meldevik.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class CustomJListModel extends AbstractListModel{
	
	List<String> testList = new ArrayList<>();
	@Override
	public int getSize() {
		return testList.size();
	}

	@Override
	public String getElementAt(int index) {
		return testList.get(index);
	}
	
	public void add(int index, String t){
		testList.add(index, t);
		fireIntervalAdded(this, index, index);
	}
	
	public void addElement(String t){
		testList.add(t);
		fireIntervalAdded(this, testList.size() -1, testList.size() -1);
	}
	
	public void remove(String t){
		// The position is taken before removal because the event must report where the row was.
		// remove drops only the first equal entry, which is the one indexOf found.
		int index = testList.indexOf(t);
		if(index < 0){
			return;
		}
		testList.remove(t);
		fireIntervalRemoved(this, index, index);
	}
	
	public void addItems(List<String> rows){
		testList.addAll(rows);
		// With 3 existing rows and 2 added, size becomes 5, so first is 3 and last is 4.
		int first = testList.size() - rows.size();
		int last = testList.size() -1;
		fireIntervalAdded(this, first, last);
	}
	
	public void clear(){
		// The list is emptied before removal is announced; an empty list fires nothing.
		if(!testList.isEmpty()){
			int last = testList.size() -1;
			testList.clear();
			fireIntervalRemoved(this, 0, last);
		}else{
			testList.clear();
		}
	}

}
