/*
 * Holds one sound card's public numeric id and name.
 */
package com.brarotro.data;

public class Soundcard {
	public int 	id;
	public String name;
}
