/*
 * Holds one spelling row: an id, a word and an integer priority. The two-argument constructor
 * leaves the id at zero.
 */
package com.quadeno.dict.spelling;

public class Spelling {
    private int Id;		
	
	private String word;
	
	private int prio;

	public Spelling() {

	}

	public Spelling(String word, int prio) {
		this.word = word;
		this.prio = prio;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}
	

}
