/*
 * Holds either one non-null value or nothing. get throws NoSuchElementException when it holds
 * nothing, and two empty instances compare equal and hash to 0.
 */
package com.lorrivel.ccx509.core.utils;

import java.util.NoSuchElementException;

public class TriState<T> {

	private final T value;

	public TriState() {
		value = null;
	}
	
	public TriState(T val) {
		if (val == null) {
			throw new NullPointerException();
		}
		value = val;
	}
	
	/**
	 * Copies the held value or its absence; a null argument throws NullPointerException when its
	 * field is read.
	 */
	public TriState(TriState<T> val) {
		value = val.value;
	}
	
	public static <T> TriState<T> empty() {
		return new TriState<T>();
	}
	
	public boolean isDefined() {
		return value != null;
	}
	
	public T get() {
		if(isDefined()) {
			return value;
		} else {
			throw new NoSuchElementException();
		}
	}
	
	public String toString() {
		return value == null ? "UNDEFINED" : value.toString();
	}
	
	public int hashCode() {
		return isDefined() ? value.hashCode() : 0;
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TriState)) {
			return false;
		}
		TriState<?> that = (TriState<?>) obj;
		if (that.isDefined() != this.isDefined()) {
			return false;
		}
		return !that.isDefined() ? true : this.get().equals(that.get()); 
	}
}
