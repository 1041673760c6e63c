package com.gallelix.snapnshare.entity;

/**
 * One row of a chat or comment list: who wrote it, the text, when, and the icon shown beside it.
 */
public class ChatMsgEntity {

	private String username;
	private String msg;
	private String date;
	private int img;

	public ChatMsgEntity(String username, String msg, String date, int img) {
		this.username = username;
		this.msg = msg;
		this.date = date;
		this.img = img;
	}

	public String getUsername() {
		return username;
	}

	public String getMsg() {
		return msg;
	}

	public int getImg() {
		return img;
	}
}
