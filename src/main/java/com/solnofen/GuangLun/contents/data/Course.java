/*
 * Plain data holder for one course: names and descriptions in two language variants (cn and tw
 * fields), a book index, an optional start/end date window, a worldwide id and
 * creation/modification timestamps. Apart from getter/setter pairs, only inRange holds logic, a
 * closed interval test over the stored window.
 */
package com.solnofen.GuangLun.contents.data;

public class Course {
	/**
	 * -1 marks a course that has no assigned id yet; any id passed to setId replaces it.
	 */
	long _id = -1;
	String _name_cn;
	String _name_tw;
	String _description_cn;
	String _description_tw;
	int _book_idx;
	int _with_date_range = 0; // if course in some date range 1:true 0:false
	long _start_date;
	long _end_date;
	long _created_date;
	long _modified_date;
	int _worldwide_id;

	public Course() {
	}

	/**
	 * Both bounds are inclusive, so with start 100 and end 200, dates 100 and 200 return true and
	 * 201 returns false. The _with_date_range flag is not read here; it is exposed separately
	 * through withDateRange().
	 */
	public boolean inRange(long now_date) {
		if (_start_date <= now_date && now_date <= _end_date)
			return true;
		else
			return false;
	}

	public void setId(long id) {
		this._id = id;
	}

	public long getId() {
		return _id;
	}

	public void setCreatedDate(long created_date) {
		this._created_date = created_date;
	}

	public long getCreatedDate() {
		return _created_date;
	}

	public void setModifiedDate(long modified_date) {
		this._modified_date = modified_date;
	}

	public long getModifiedDate() {
		return _modified_date;
	}

	public void setWorldwideId(int wid) {
		_worldwide_id = wid;
	}

	public int getWorldwideId() {
		return _worldwide_id;
	}

	public void setNameTW(String name_tw) {
		this._name_tw = name_tw;
	}

	public String getNameTW() {
		return _name_tw;
	}

	public void setNameCN(String name_cn) {
		this._name_cn = name_cn;
	}

	public String getNameCN() {
		return _name_cn;
	}

	public void setBookIdx(int book_idx) {
		_book_idx = book_idx;
	}

	public int getBookIdx() {
		return _book_idx;
	}

	/**
	 * Overloaded by arity: this form sets the 1/0 flag, and the no-argument form returns it.
	 */
	public void withDateRange(int with_date_range) {
		_with_date_range = with_date_range;
	}

	public int withDateRange() {
		return _with_date_range;
	}

	public void setStartDate(long start_date) {
		_start_date = start_date;
	}

	public long getStartDate() {
		return _start_date;
	}

	public void setEndDate(long end_date) {
		_end_date = end_date;
	}

	public long getEndDate() {
		return _end_date;
	}

	public void setDescriptionTW(String desc_tw) {
		_description_tw = desc_tw;
	}

	public String getDescriptionTW() {
		return _description_tw;
	}

	public void setDescriptionCN(String desc_cn) {
		_description_cn = desc_cn;
	}

	public String getDescriptionCN() {
		return _description_cn;
	}

}
