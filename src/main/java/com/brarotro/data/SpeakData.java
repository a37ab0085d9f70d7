/*
 * Plain holder for a speak entry: an ID, a name and a list of TermSubData, set and read through
 * accessors.
 */
package com.brarotro.data;

import java.util.ArrayList;

public class SpeakData {
	 int mSpeakID;                       
	 String name;                    
	ArrayList<TermSubData> termArray;
public void setSpeakID(int SpeakIDInt){
	this.mSpeakID = SpeakIDInt;
}
public void setName(String nameString){
	this.name = nameString;
}
public void setTermArray(ArrayList<TermSubData> termArrayList){
	this.termArray = termArrayList;
}
public int getSpeakID(){
	return this.mSpeakID ;
}
public String getName(){
	return this.name;
}
/**
 * Returns the stored list object itself, so changes to it show through.
 */
public ArrayList<TermSubData> getTermArray( ){
	return this.termArray;
}

}
