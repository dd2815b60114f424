package com.lannoza.se.util.platform;

/**
 * Outcome of a platform request: ok, or failed with a message to show the user.
 */
public class Result {

	public enum STATE {OK, FAILED}

	private final STATE state;
	private final String message;

	public Result() {
		this(STATE.OK, null);
	}

	public Result(STATE state, String message) {
		this.state = state;
		this.message = message;
	}

	public boolean ok() {
		return state == STATE.OK;
	}

	public String getMessage() {
		return message;
	}
}
