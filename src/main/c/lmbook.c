/*
 * lmbook: the book library behind com.solnofen.lamrimLib.LMBook's natives.
 *
 * Book and map files are UTF-8 text, one record a line, fields split by tabs; '#' starts a
 * comment line.
 *
 * Book:  BOOK  name  author  lang  type  level  first_line_indent  sym_not_word
 *        SEG   type  max_line_num  max_txt_num  name
 *        PAGE
 *        LINE  type  ex_width  [link_seg  link_page  link_line]
 *        WORD  split_num  extra_type  text                  (a word of the line above)
 *        ITEM  level  target_seg  target_page  text  [note]  (an outline item, line type 7)
 * Map:   MAP2A name, then A idx start_file hh mm ss end_file hh mm ss s p l w s p l w
 *        MAP2B name, then B idx s p l w s p l w s p l w s p l w
 * A map line's first span is in the map's book; a MAP2B line's second span is in the other book.
 * Indexes are 0-based. A book's audio map is the first MAP2A map opened after the book.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SLOTS 64
#define KIND_BOOK 1
#define KIND_MAP2A 2
#define KIND_MAP2B 3

typedef struct {
	int split, type, sym, seg, page, level, is_item;
	char *text, *note;
	long addr, note_addr;
} Word;

typedef struct {
	int type, ex_width, ex_height, lseg, lpage, lline, nw;
	Word *words;
	long addr;
} Line;

typedef struct {
	int nl;
	Line *lines;
} Page;

typedef struct {
	int type, max_line, max_txt, np;
	char *name;
	Page *pages;
} Segment;

typedef struct {
	int idx, span[4][4], time[2][3];
	char *file[2];
} MapEntry;

typedef struct {
	char *path, *name, *author, *lang;
	int kind, type, level, indent, sym_not_word, nseg, nmap, audio_map;
	Segment *segs;
	MapEntry *maps;
} Slot;

static Slot slots[MAX_SLOTS];
static int slot_num = 0;
static int pending_book = -1;

static void *grow(void *p, int n, size_t size) {
	return realloc(p, (size_t) (n + 1) * size);
}

static char *dup_str(const char *s) {
	return strdup(s ? s : "");
}

/* Counts the punctuation that takes no cell of its own (BookView.isSymbol). */
static int count_symbols(const char *s) {
	static const unsigned int syms[] = { 0x3a, 0xfe55, 0xff1a, 0x3002, 0xff0c, 0x3001, 0xff0e };
	int n = 0;
	const unsigned char *p = (const unsigned char *) s;
	while (*p) {
		unsigned int c;
		if (*p < 0x80) { c = *p++; }
		else if ((*p & 0xe0) == 0xc0) { c = ((p[0] & 0x1f) << 6) | (p[1] & 0x3f); p += 2; }
		else { c = ((p[0] & 0x0f) << 12) | ((p[1] & 0x3f) << 6) | (p[2] & 0x3f); p += 3; }
		for (size_t i = 0; i < sizeof(syms) / sizeof(syms[0]); i++)
			if (c == syms[i]) n++;
	}
	return n;
}

/* Characters in s; the books hold no characters past the BMP, so this is the Java length. */
static int utf8_len(const char *s) {
	int n = 0;
	for (; *s; s++)
		if ((*s & 0xc0) != 0x80) n++;
	return n;
}

/* Splits a line at tabs in place; returns the field count. */
static int split_tabs(char *s, char **f, int max) {
	int n = 0;
	s[strcspn(s, "\r\n")] = 0;
	while (n < max) {
		f[n++] = s;
		s = strchr(s, '\t');
		if (!s) break;
		*s++ = 0;
	}
	return n;
}

static void free_slot(Slot *b) {
	for (int i = 0; i < b->nseg; i++) {
		Segment *sg = &b->segs[i];
		for (int j = 0; j < sg->np; j++) {
			for (int k = 0; k < sg->pages[j].nl; k++) {
				Line *ln = &sg->pages[j].lines[k];
				for (int w = 0; w < ln->nw; w++) {
					free(ln->words[w].text);
					free(ln->words[w].note);
				}
				free(ln->words);
			}
			free(sg->pages[j].lines);
		}
		free(sg->pages);
		free(sg->name);
	}
	for (int i = 0; i < b->nmap; i++) {
		free(b->maps[i].file[0]);
		free(b->maps[i].file[1]);
	}
	free(b->segs); free(b->maps); free(b->name); free(b->author); free(b->lang);
	char *path = b->path;
	memset(b, 0, sizeof(*b));
	b->path = path;
	b->audio_map = -1;
}

static int parse(Slot *b, FILE *fp) {
	char buf[4096], *f[8];
	long addr = 0;
	Segment *sg = NULL;
	Page *pg = NULL;
	Line *ln = NULL;
	while (fgets(buf, sizeof(buf), fp)) {
		if (buf[0] == '#' || buf[0] == '\n' || buf[0] == '\r') continue;
		if ((buf[0] == 'A' || buf[0] == 'B') && buf[1] == ' ') {
			MapEntry *m;
			char sf[256] = "", ef[256] = "";
			int *s = NULL;
			b->maps = grow(b->maps, b->nmap, sizeof(MapEntry));
			m = &b->maps[b->nmap];
			memset(m, 0, sizeof(*m));
			if (buf[0] == 'A') {
				s = &m->span[0][0];
				if (sscanf(buf + 2, "%d %255s %d %d %d %255s %d %d %d %d %d %d %d %d %d %d %d",
						&m->idx, sf, &m->time[0][0], &m->time[0][1], &m->time[0][2], ef,
						&m->time[1][0], &m->time[1][1], &m->time[1][2], s, s + 1, s + 2, s + 3,
						s + 4, s + 5, s + 6, s + 7) != 17) return -1;
			} else {
				s = &m->span[0][0];
				if (sscanf(buf + 2, "%d %d %d %d %d %d %d %d %d %d %d %d %d %d %d %d %d", &m->idx,
						s, s + 1, s + 2, s + 3, s + 4, s + 5, s + 6, s + 7, s + 8, s + 9, s + 10,
						s + 11, s + 12, s + 13, s + 14, s + 15) != 17) return -1;
			}
			m->file[0] = dup_str(sf);
			m->file[1] = dup_str(ef);
			b->nmap++;
			continue;
		}
		int n = split_tabs(buf, f, 8);
		if (!strcmp(f[0], "BOOK") && n >= 8) {
			b->kind = KIND_BOOK;
			b->name = dup_str(f[1]); b->author = dup_str(f[2]); b->lang = dup_str(f[3]);
			b->type = atoi(f[4]); b->level = atoi(f[5]);
			b->indent = atoi(f[6]); b->sym_not_word = atoi(f[7]);
		} else if ((!strcmp(f[0], "MAP2A") || !strcmp(f[0], "MAP2B")) && n >= 2) {
			b->kind = f[0][4] == 'A' ? KIND_MAP2A : KIND_MAP2B;
			b->name = dup_str(f[1]);
		} else if (!strcmp(f[0], "SEG") && n >= 5) {
			b->segs = grow(b->segs, b->nseg, sizeof(Segment));
			sg = &b->segs[b->nseg++];
			memset(sg, 0, sizeof(*sg));
			sg->type = atoi(f[1]); sg->max_line = atoi(f[2]); sg->max_txt = atoi(f[3]);
			sg->name = dup_str(f[4]);
			pg = NULL; ln = NULL;
		} else if (!strcmp(f[0], "PAGE") && sg) {
			sg->pages = grow(sg->pages, sg->np, sizeof(Page));
			pg = &sg->pages[sg->np++];
			memset(pg, 0, sizeof(*pg));
			ln = NULL;
		} else if (!strcmp(f[0], "LINE") && pg && n >= 3) {
			pg->lines = grow(pg->lines, pg->nl, sizeof(Line));
			ln = &pg->lines[pg->nl++];
			memset(ln, 0, sizeof(*ln));
			ln->type = atoi(f[1]); ln->ex_width = atoi(f[2]);
			ln->ex_height = sg->max_txt;
			ln->lseg = n >= 6 ? atoi(f[3]) : -1;
			ln->lpage = n >= 6 ? atoi(f[4]) : 0;
			ln->lline = n >= 6 ? atoi(f[5]) : 0;
			ln->addr = ++addr;
		} else if (((!strcmp(f[0], "WORD") && n >= 4) || (!strcmp(f[0], "ITEM") && n >= 5)) && ln) {
			Word *w;
			ln->words = grow(ln->words, ln->nw, sizeof(Word));
			w = &ln->words[ln->nw++];
			memset(w, 0, sizeof(*w));
			w->is_item = f[0][0] == 'I';
			if (w->is_item) {
				w->level = atoi(f[1]); w->seg = atoi(f[2]); w->page = atoi(f[3]);
				w->split = 1; w->text = dup_str(f[4]);
				w->note = n >= 6 ? dup_str(f[5]) : NULL;
				w->note_addr = w->note ? ++addr : 0;
			} else {
				w->split = atoi(f[1]); w->type = atoi(f[2]); w->text = dup_str(f[3]);
				if (w->split < 1) w->split = 1;
			}
			w->sym = count_symbols(w->text);
			w->addr = ++addr;
		} else {
			return -1;
		}
	}
	return b->kind ? 0 : -1;
}

static const char *base_name(const char *path) {
	const char *slash = strrchr(path, '/');
	return slash ? slash + 1 : path;
}

/*
 * Opens path into a slot. A file name opened before reopens into the slot it had, wherever it
 * lies now, so the handles of the app's books stay those of its first opening order.
 */
static int open_file(const char *path) {
	int i;
	for (i = 0; i < slot_num; i++)
		if (!strcmp(base_name(slots[i].path), base_name(path))) break;
	if (i == slot_num) {
		if (slot_num == MAX_SLOTS) return -1;
		slot_num++;
	}
	free_slot(&slots[i]);
	free(slots[i].path);
	slots[i].path = dup_str(path);
	FILE *fp = fopen(path, "r");
	if (!fp) return -1;
	int rc = parse(&slots[i], fp);
	fclose(fp);
	if (rc != 0) {
		free_slot(&slots[i]);
		return -1;
	}
	if (slots[i].kind == KIND_BOOK) {
		pending_book = i;
	} else if (slots[i].kind == KIND_MAP2A && pending_book >= 0) {
		slots[pending_book].audio_map = i;
		pending_book = -1;
	}
	return i;
}

/* ---- Java objects ---- */

static jobject new_obj(JNIEnv *env, const char *cls_name) {
	jclass cls = (*env)->FindClass(env, cls_name);
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobject o = (*env)->NewObject(env, cls, ctor);
	(*env)->DeleteLocalRef(env, cls);
	return o;
}

static void set_int(JNIEnv *env, jobject o, const char *field, int v) {
	jclass cls = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, field, "I"), v);
	(*env)->DeleteLocalRef(env, cls);
}

static void set_long(JNIEnv *env, jobject o, const char *field, jlong v) {
	jclass cls = (*env)->GetObjectClass(env, o);
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, cls, field, "J"), v);
	(*env)->DeleteLocalRef(env, cls);
}

static void set_bool(JNIEnv *env, jobject o, const char *field, int v) {
	jclass cls = (*env)->GetObjectClass(env, o);
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, cls, field, "Z"), (jboolean) v);
	(*env)->DeleteLocalRef(env, cls);
}

static void set_obj(JNIEnv *env, jobject o, const char *field, const char *sig, jobject v) {
	jclass cls = (*env)->GetObjectClass(env, o);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, field, sig), v);
	(*env)->DeleteLocalRef(env, cls);
}

static void set_str(JNIEnv *env, jobject o, const char *field, const char *s) {
	jstring js = (*env)->NewStringUTF(env, s);
	set_obj(env, o, field, "Ljava/lang/String;", js);
	(*env)->DeleteLocalRef(env, js);
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
	jclass cls = (*env)->GetObjectClass(env, list);
	(*env)->CallBooleanMethod(env, list,
			(*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
	(*env)->DeleteLocalRef(env, cls);
}

static Slot *slot_of(int bidx, int kind) {
	if (bidx < 0 || bidx >= slot_num || slots[bidx].kind != kind) return NULL;
	return &slots[bidx];
}

static Segment *segment_of(int bidx, int sidx) {
	Slot *b = slot_of(bidx, KIND_BOOK);
	return (b && sidx >= 0 && sidx < b->nseg) ? &b->segs[sidx] : NULL;
}

static jobject book_obj(JNIEnv *env, int idx) {
	if (idx < 0) return NULL;
	Slot *b = &slots[idx];
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMBook");
	int max_line = 0, max_txt = 0;
	for (int i = 0; i < b->nseg; i++) {
		if (b->segs[i].max_line > max_line) max_line = b->segs[i].max_line;
		if (b->segs[i].max_txt > max_txt) max_txt = b->segs[i].max_txt;
	}
	set_int(env, o, "idx", idx);
	set_int(env, o, "type", b->type);
	set_str(env, o, "name", b->name);
	set_str(env, o, "author", b->author ? b->author : "");
	set_str(env, o, "lang", b->lang ? b->lang : "");
	set_int(env, o, "level", b->level);
	set_int(env, o, "seg_num", b->nseg);
	set_int(env, o, "first_line_indent", b->indent);
	set_bool(env, o, "sym_not_word", b->sym_not_word);
	set_int(env, o, "_max_line_num", max_line);
	set_int(env, o, "_max_txt_num", max_txt);
	return o;
}

static jobject word_obj(JNIEnv *env, int idx, const char *text, int split, int type, int sym,
		long addr) {
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMWord");
	set_int(env, o, "_idx", idx);
	set_int(env, o, "_type", type);
	set_int(env, o, "_split_num", split);
	set_int(env, o, "_sym_num", sym);
	set_str(env, o, "_text", text);
	set_long(env, o, "_it_addr", addr);
	return o;
}

static jobject item_obj(JNIEnv *env, Word *w, int idx, int line_idx) {
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMItem");
	jobject word = word_obj(env, 0, w->text, 1, 0, w->sym, w->addr);
	set_int(env, o, "_idx", idx);
	set_int(env, o, "_level", w->level);
	set_int(env, o, "_type", 3);
	set_obj(env, o, "_word", "Lcom/solnofen/lamrimLib/LMWord;", word);
	(*env)->DeleteLocalRef(env, word);
	if (w->note) {
		jobject note = word_obj(env, 0, w->note, 1, 0, count_symbols(w->note), w->note_addr);
		set_obj(env, o, "_note", "Lcom/solnofen/lamrimLib/LMWord;", note);
		(*env)->DeleteLocalRef(env, note);
	}
	/* The item's height in cells is its text, less the punctuation that takes no cell. */
	set_int(env, o, "_self_height", utf8_len(w->text) - w->sym);
	set_int(env, o, "_seg_idx", w->seg);
	set_int(env, o, "_page_idx", w->page);
	set_int(env, o, "_line_idx", line_idx);
	set_long(env, o, "_it_addr", w->addr);
	return o;
}

static jobject line_obj(JNIEnv *env, Line *ln, int idx) {
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMLine");
	jobject list = ln->nw > 1 ? new_obj(env, "java/util/ArrayList") : NULL;
	set_int(env, o, "_idx", idx);
	set_int(env, o, "_type", ln->type);
	set_int(env, o, "_word_num", ln->nw);
	set_int(env, o, "_ex_width", ln->ex_width > 0 ? ln->ex_width : 1);
	set_int(env, o, "_ex_height", ln->ex_height);
	set_long(env, o, "_it_addr", ln->addr);
	if (ln->lseg >= 0) {
		set_bool(env, o, "_has_link", 1);
		set_int(env, o, "_lseg_idx", ln->lseg);
		set_int(env, o, "_lpage_idx", ln->lpage);
		set_int(env, o, "_lline_idx", ln->lline);
	}
	for (int i = 0; i < ln->nw; i++) {
		Word *w = &ln->words[i];
		jobject wo = w->is_item ? item_obj(env, w, i, idx)
				: word_obj(env, i, w->text, w->split, w->type, w->sym, w->addr);
		if (list) list_add(env, list, wo);
		else set_obj(env, o, "_word_or_words", "Ljava/lang/Object;", wo);
		(*env)->DeleteLocalRef(env, wo);
	}
	if (list) {
		set_obj(env, o, "_word_or_words", "Ljava/lang/Object;", list);
		(*env)->DeleteLocalRef(env, list);
	}
	return o;
}

static jobject map2a_obj(JNIEnv *env, MapEntry *m) {
	static const char *f[] = { "_1_seg_start_idx", "_1_page_start_idx", "_1_line_start_idx",
			"_1_word_start_idx", "_1_seg_end_idx", "_1_page_end_idx", "_1_line_end_idx",
			"_1_word_end_idx" };
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMMap2A");
	set_int(env, o, "idx", m->idx);
	set_str(env, o, "start_fname", m->file[0]);
	set_str(env, o, "end_fname", m->file[1]);
	set_int(env, o, "start_hh", m->time[0][0]);
	set_int(env, o, "start_mm", m->time[0][1]);
	set_int(env, o, "start_ss", m->time[0][2]);
	set_int(env, o, "end_hh", m->time[1][0]);
	set_int(env, o, "end_mm", m->time[1][1]);
	set_int(env, o, "end_ss", m->time[1][2]);
	for (int i = 0; i < 8; i++) set_int(env, o, f[i], m->span[i / 4][i % 4]);
	return o;
}

static jobject map2b_obj(JNIEnv *env, MapEntry *m) {
	static const char *part[] = { "seg", "page", "line", "word" };
	char name[32];
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMMap2B");
	set_int(env, o, "idx", m->idx);
	for (int i = 0; i < 16; i++) {
		snprintf(name, sizeof(name), "_%d_%s_%s_idx", i / 8 + 1, part[i % 4],
				(i / 4) % 2 ? "end" : "start");
		set_int(env, o, name, m->span[i / 4][i % 4]);
	}
	return o;
}

static long pos(int s, int p, int l) {
	return ((long) s << 32) + ((long) p << 16) + l;
}

/* Whether line (s, p, l) lies in the span from start to end, both inclusive. */
static int covers(int *start, int *end, int s, int p, int l) {
	long x = pos(s, p, l);
	return pos(start[0], start[1], start[2]) <= x && x <= pos(end[0], end[1], end[2]);
}

static jobject find_maps(JNIEnv *env, int bi, int kind, int span, int s, int p, int l) {
	Slot *m = slot_of(bi, kind);
	if (!m) return NULL;
	jobject list = new_obj(env, "java/util/ArrayList");
	for (int i = 0; i < m->nmap; i++) {
		MapEntry *e = &m->maps[i];
		if (covers(e->span[span * 2], e->span[span * 2 + 1], s, p, l)) {
			jobject o = kind == KIND_MAP2A ? map2a_obj(env, e) : map2b_obj(env, e);
			list_add(env, list, o);
			(*env)->DeleteLocalRef(env, o);
		}
	}
	return list;
}

static int open_path(JNIEnv *env, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int idx = open_file(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return idx;
}

/* ---- natives ---- */

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_openBook(JNIEnv *env, jclass c,
		jstring path) {
	int idx = open_path(env, path);
	return idx >= 0 && slots[idx].kind == KIND_BOOK ? book_obj(env, idx) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_openMap(JNIEnv *env, jclass c,
		jstring path) {
	int idx = open_path(env, path);
	return idx >= 0 && slots[idx].kind != KIND_BOOK ? book_obj(env, idx) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_openSegment(JNIEnv *env, jclass c,
		jint bidx, jint sidx) {
	Segment *sg = segment_of(bidx, sidx);
	if (!sg) return NULL;
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMSegment");
	set_int(env, o, "_idx", sidx);
	set_str(env, o, "_name", sg->name);
	set_int(env, o, "_type", sg->type);
	set_int(env, o, "_page_num", sg->np);
	set_int(env, o, "_max_txt_num", sg->max_txt);
	set_int(env, o, "_max_line_num", sg->max_line);
	return o;
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_openPage(JNIEnv *env, jclass c,
		jint bidx, jint sidx, jint pidx) {
	Segment *sg = segment_of(bidx, sidx);
	if (!sg || pidx < 0 || pidx >= sg->np) return NULL;
	Page *pg = &sg->pages[pidx];
	jobject o = new_obj(env, "com/solnofen/lamrimLib/LMPage");
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID add_line = (*env)->GetMethodID(env, cls, "addLine",
			"(Lcom/solnofen/lamrimLib/LMLine;)V");
	int counts[5] = { 0 };
	set_int(env, o, "_idx", pidx);
	set_int(env, o, "_line_num", pg->nl);
	set_int(env, o, "_max_txt_num", sg->max_txt);
	set_int(env, o, "_max_line_num", sg->max_line);
	for (int i = 0; i < pg->nl; i++) {
		jobject lo = line_obj(env, &pg->lines[i], i);
		(*env)->CallVoidMethod(env, o, add_line, lo);
		(*env)->DeleteLocalRef(env, lo);
		if (pg->lines[i].type >= 1 && pg->lines[i].type <= 4) counts[pg->lines[i].type]++;
	}
	set_int(env, o, "_head_num", counts[1]);
	set_int(env, o, "_bold_num", counts[2]);
	set_int(env, o, "_note_num", counts[4]);
	(*env)->DeleteLocalRef(env, cls);
	return o;
}

/* bidx is a book (its audio map is used) or an audio map; a_idx is the entry's idx. */
JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_getMap2A(JNIEnv *env, jclass c,
		jint bidx, jint a_idx) {
	Slot *b = slot_of(bidx, KIND_BOOK);
	Slot *m = b ? slot_of(b->audio_map, KIND_MAP2A) : slot_of(bidx, KIND_MAP2A);
	if (!m) return NULL;
	for (int i = 0; i < m->nmap; i++)
		if (m->maps[i].idx == a_idx) return map2a_obj(env, &m->maps[i]);
	return NULL;
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_findMap2As(JNIEnv *env, jclass c,
		jint bi, jint si, jint pi, jint li) {
	return find_maps(env, bi, KIND_MAP2A, 0, si, pi, li);
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_findMap2Bs(JNIEnv *env, jclass c,
		jint bi, jint si, jint pi, jint li) {
	return find_maps(env, bi, KIND_MAP2B, 0, si, pi, li);
}

JNIEXPORT jobject JNICALL Java_com_solnofen_lamrimLib_LMBook_findRevMap2Bs(JNIEnv *env, jclass c,
		jint bi, jint si, jint pi, jint li) {
	return find_maps(env, bi, KIND_MAP2B, 1, si, pi, li);
}
