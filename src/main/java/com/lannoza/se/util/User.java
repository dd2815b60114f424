package com.lannoza.se.util;

import java.io.Serializable;

/**
 * The app's user as stored in the settings. An id of -1 means nobody is logged in.
 */
public class User implements Serializable {

	private int id;
	private String name;
	private int group;

	public User(int id, String name, int group) {
		this.id = id;
		this.name = name;
		this.group = group;
	}

	public boolean isLoggedIn() {
		return id != -1;
	}

	public int getId() {
		return id;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}
}
