/*
 * Holds one comment's id, title, text, author name and date in fields set once by the constructor
 * and read back through getters.
 */
package com.lannoza.se.util.maputil;

import java.util.Date;

/**
 * A user's comment on a line.
 */
public class LineComment {

	private final int commentId;
	private final String title;
	private final String content;
	private final String userName;
	/**
	 * The Date passed in is kept and returned as the same object, so changing it elsewhere changes
	 * this comment's date.
	 */
	private final Date dateAdded;

	public LineComment(int commentId, String title, String content, String userName, int userId, String lineId, Date dateAdded) {
		this.commentId = commentId;
		this.title = title;
		this.content = content;
		this.userName = userName;
		this.dateAdded = dateAdded;
	}

	public int getCommentId() {
		return commentId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUserName() {
		return userName;
	}

	public Date getDateAdded() {
		return dateAdded;
	}
}
