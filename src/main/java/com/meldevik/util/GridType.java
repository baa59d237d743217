/*
 * Lists the grid kinds Alert, TopList, MultiStrat and Other.
 */
package com.meldevik.util;

public enum GridType {
	Alert,
	TopList,
	MultiStrat,
	Other
}
