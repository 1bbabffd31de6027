/*
 * Holds a mutable int that callers change in place through inc and dec.
 */
package com.sylanor.ssem.comm;

public class SSEMInteger {
	public int i;
	
	public SSEMInteger(int i) {
		this.i = i;
	}
	
	/**
	 * The parse failure is swallowed, so ("12x", 0) and (null, 0) both leave i at 0.
	 */
	public SSEMInteger(String i, int defaultV) {
		this.i = defaultV;
		try {
			this.i = Integer.parseInt(i);
		} catch (Exception E) {
			
		}
	}
	
	public void inc() {
		this.i = this.i + 1;
	}
	
	public void dec() {
		this.i = this.i - 1;
	}
	
	public int get() {
		return this.i;
	}
	
	@Override
	public String toString() {
		return String.valueOf(this.i);
	}
}
