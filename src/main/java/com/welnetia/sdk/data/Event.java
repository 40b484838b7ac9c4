package com.welnetia.sdk.data;

/**
 * One entry of the event log: level (0 debug, 1 info, 2 warning, 3 error), tag, message and the
 * time it was created.
 */
public class Event {
	long id;
	int level;
	String tag;
	String msg;
	long createTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getTag() {
		return tag;
	}

	public String getMsg() {
		return msg;
	}

	public void setEvent(String tag, String msg) {
		this.tag = tag;
		this.msg = msg;
	}
}
