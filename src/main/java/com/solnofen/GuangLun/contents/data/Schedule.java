/*
 * Data holder for one reading schedule tied to a course and a book, positioned by a start and an
 * end index plus word offsets, with optional date and audio windows, a read counter, notes and
 * timestamps. Each position index packs a segment, page and line number into one long; the static
 * toIdx encodes them and toSegIdx, toPageIdx and toLineIdx decode them. The start/end getters that
 * return segment, page or line numbers run the stored long through those decoders.
 */
package com.solnofen.GuangLun.contents.data;

public class Schedule {
	/**
	 * Bit layout of a packed index: line in bits 0-15, page in bits 16-31, segment in bits 32-39;
	 * each mask keeps exactly the bits its shift targets.
	 */
	final static int PAGE_SHIFT_BITS = 16;
	final static int SEG_SHIFT_BITS = 32;
	final static int LINE_SHIFT_BITS = 0;
	final static long PAGE_MASK = 0x00000000ffff0000L;
	final static long SEG_MASK = 0x000000ff00000000L;
	final static long LINE_MASK = 0x000000000000ffffL;
	
	/**
	 * -1 marks a schedule that has no assigned id yet.
	 */
	long _id = -1;
	String _name;
	int _book_idx;
	
	int _is_range = 0; // is range or single postition
	int _with_date_range = 0; // if schedule in some date range 1:true 0:false
	int _with_audio_range = 0; // if schedule in some audio range 1:true 0:false
	
	// map info here
	long _course_id; 
	/**
	 * Packed index built by toIdx; see the layout constants above.
	 */
	long _start_idx;
	int _start_word_idx;
	long _end_idx;
	int _end_word_idx;
	long _start_date;
	long _end_date;
	String _start_audio_file;
	int _start_audio_sec;
	String _end_audio_file;
	int _end_audio_sec;
	
	int _read_num;
	String _note;
	String _description;
	long _created_date;
	long _modified_date;

	public Schedule() {
	}

	// seg_idx: 256; page_idx: 65536; line_idx: 65536
	public static long toIdx (int seg_idx, int page_idx, int line_idx) {
		long idx = ((long)seg_idx << SEG_SHIFT_BITS) + ((long)page_idx << PAGE_SHIFT_BITS) + ((long)line_idx << LINE_SHIFT_BITS);
		
		return idx;
	}

	public static int toSegIdx (long idx) {
		// Only 8 segment bits survive the mask, so a segment of 256 encodes but decodes as 0.
		return (int) ((SEG_MASK & idx) >> SEG_SHIFT_BITS);
	}
	
	public static int toPageIdx (long idx) {
		return (int) ((PAGE_MASK & idx) >> PAGE_SHIFT_BITS);
	}
	
	public static int toLineIdx (long idx) {
		return (int) ((LINE_MASK & idx) >> LINE_SHIFT_BITS);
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

	public void setCourseId(long course_id) {
		this._course_id = course_id;
	}

	public long getCourseId() {
		return _course_id;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return _name;
	}

	public void setBookIdx(int book_idx) {
		_book_idx = book_idx;
	}

	public int getBookIdx() {
		return _book_idx;
	}

	/**
	 * Overloaded by arity: the one-argument form sets the 1/0 flag, and the no-argument form reads
	 * it; withDateRange and withAudioRange follow the same pattern.
	 */
	public void isRange (int is_range) {
		_is_range = is_range;
	}
	
	public int isRange () {
		return _is_range;
	}

	public void withDateRange(int with_date_range) { // with date range
		_with_date_range = with_date_range;
	}

	public int withDateRange() {
		return _with_date_range;
	}

	public void withAudioRange(int with_audio_range) { // with audio range
		_with_audio_range = with_audio_range;
	}

	public int withAudioRange() {
		return _with_audio_range;
	}
	
	public void setStartIdx(long start_idx) {
		_start_idx = start_idx;
	}

	/**
	 * Convenience form of setStartIdx(long) that packs the three numbers with toIdx first.
	 */
	public void setStartIdx(int seg_idx, int page_idx, int line_idx) {
		_start_idx = toIdx(seg_idx, page_idx, line_idx);
	}
	
	public long getStartIdx() {
		return _start_idx;
	}
	
	public int getStartSegIdx() {
		return toSegIdx(_start_idx);
	}
	
	public int getStartPageIdx() {
		return toPageIdx(_start_idx);
	}
	
	public int getStartLineIdx() {
		return toLineIdx(_start_idx);
	}
	
	public void setStartWordIdx(int start_word_idx) {
		_start_word_idx = start_word_idx;
	}

	public int getStartWordIdx() {
		return _start_word_idx;
	}

	public void setEndIdx(long end_idx) {
		_end_idx = end_idx;
	}
	
	public void setEndIdx(int seg_idx, int page_idx, int line_idx) {
		_end_idx = toIdx(seg_idx, page_idx, line_idx);
	}
	
	public long getEndIdx() {
		return _end_idx;
	}

	public int getEndSegIdx() {
		return toSegIdx(_end_idx);
	}

	public int getEndPageIdx() {
		return toPageIdx(_end_idx);
	}

	public int getEndLineIdx() {
		return toLineIdx(_end_idx);
	}

	public void setEndWordIdx(int end_word_idx) {
		_end_word_idx = end_word_idx;
	}

	public int getEndWordIdx() {
		return _end_word_idx;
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

	public void setStartAudioFile(String audio_file) {
		_start_audio_file = audio_file;
	}

	public String getStartAudioFile() {
		return _start_audio_file;
	}

	public void setStartAudioSec(int sec) {
		_start_audio_sec = sec;
	}

	public int getStartAudioSec() {
		return _start_audio_sec;
	}

	public void setEndAudioFile(String audio_file) {
		_end_audio_file = audio_file;
	}

	public String getEndAudioFile() {
		return _end_audio_file;
	}

	public void setEndAudioSec(int sec) {
		_end_audio_sec = sec;
	}

	public int getEndAudioSec() {
		return _end_audio_sec;
	}

	public void setReadNum(int read_num) {
		this._read_num = read_num;
	}

	/**
	 * Increments the in-memory count only; persisting it is up to the caller.
	 */
	public void incReadNum () {
		_read_num ++;
	}
	
	public int getReadNum() {
		return _read_num;
	}

	public void setDescription(String desc) {
		this._description = desc;
	}

	public String getDescription() {
		return _description;
	}

	public void setNote(String note) {
		this._note = note;
	}

	public String getNote() {
		return _note;
	}

}
