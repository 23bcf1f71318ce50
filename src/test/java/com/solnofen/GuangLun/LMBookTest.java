/*
 * Checks the lamrimLib book model on the sample books that BookUtils opens for the app. It covers
 * handle ids, segment and page structure, word and item objects, cross-references between the
 * books and their maps, and null results past the ends. Every test reads the application's
 * BookUtils through RuntimeEnvironment, so the books are opened by the app and not by the test.
 * Static LMBook lookups take a book or map handle (idx) first, then segment, page and line
 * indices.
 */
package com.solnofen.GuangLun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMItem;
import com.solnofen.lamrimLib.LMLine;
import com.solnofen.lamrimLib.LMMap2A;
import com.solnofen.lamrimLib.LMMap2B;
import com.solnofen.lamrimLib.LMObj;
import com.solnofen.lamrimLib.LMPage;
import com.solnofen.lamrimLib.LMSegment;
import com.solnofen.lamrimLib.LMWord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The book library's (lmbook's) rules, on the sample books the app copies and opens. */
@RunWith(AppTestRunner.class)
public class LMBookTest {

	private static BookUtils books() {
		// Casts to the app class, so the runner must create GunagLunApp as the application.
		return ((GunagLunApp) RuntimeEnvironment.getApplication()).getBookUtils();
	}

	@Test
	public void booksAndMapsGetTheirHandlesInOpeningOrder() {
		BookUtils u = books();
		// Each handle must equal its BookUtils constant, which holds only if the main book, its
		// audio map, the second book and the two maps between them are opened in the order the
		// constants assume.
		assertEquals(BookUtils.B001_ID, u.getB00101().idx);
		assertEquals(BookUtils.B001_M2A01_ID, u.getMB00101A01().idx);
		assertEquals(BookUtils.B001_B01_ID, u.getB00101B01().idx);
		assertEquals(BookUtils.B001_B01_M2B01_ID, u.getMB00101B012B().idx);
		assertEquals(BookUtils.B001_B01_M2A01_ID, u.getMB00101B012A().idx);
		// The main sample book has four segments, 0 to 3; ReadingTest relies on segment 3 being
		// the last.
		assertEquals(4, u.getB00101().seg_num);
	}

	@Test
	public void segmentPagesAndLinesAreAsWritten() {
		LMBook book = books().getB00101();
		LMSegment index = book.getSegment(0);
		assertEquals(LMSegment.TYPE_INDEX, index.getType());
		assertEquals(2, index.getPageNum());

		LMPage page = LMBook.getPage(book.idx, 1, 0);
		// _lines is the parsed line list, so its size must agree with the reported count.
		assertEquals(8, page.getLineNum());
		assertEquals(page.getLineNum(), page._lines.size());
		assertEquals(LMLine.TYPE_HEAD, page.getLine(0).getType());
		// A one-word line gives its word through getWord; for this text, which ends in a comma,
		// _sym_num is 1.
		assertEquals("學者初入門時，", ((LMWord) page.getLine(1).getWord()).getWords());
		assertEquals(1, ((LMWord) page.getLine(1).getWord())._sym_num);
		// A two-word line is read through getWords, and its second word reports two splits.
		ArrayList<Object> words = page.getLine(4).getWords();
		assertEquals(2, page.getLine(4).getWordNum());
		assertEquals(2, ((LMWord) words.get(1)).getSplitNum());

		LMLine link = LMBook.getPage(book.idx, 0, 0).getLine(3);
		assertTrue(link.hasLink());
		assertEquals(2, link.getLinkSegIdx());

		LMLine outline = LMBook.getPage(book.idx, 1, 1).getLine(1);
		// Line type 7 holds outline items; the third object on this line is an LMItem pointing to
		// segment 3 and carrying a note.
		assertEquals(7, outline.getType());
		LMItem item = (LMItem) outline.getWords().get(2);
		assertEquals(3, item._seg_idx);
		assertEquals("三要", item.getNote().getWords());

		// Every line and every word object on the page must get a positive, distinct _it_addr;
		// ReadingTest finds blocks on screen by this address through findEleBB.
		HashSet<Long> addrs = new HashSet<Long>();
		for (LMLine line : page._lines) {
			assertTrue(addrs.add(line._it_addr));
			// A one-word line gives its object through getWord and not getWords, so both shapes
			// are handled here.
			List<Object> objs = line.getWordNum() == 1 ? java.util.Collections.singletonList(line.getWord())
					: line.getWords();
			for (Object o : objs) {
				assertTrue(((LMObj) o)._it_addr > 0);
				assertTrue(addrs.add(((LMObj) o)._it_addr));
			}
		}
	}

	@Test
	public void mapLookupsFindTheRangesThatCoverALine() {
		BookUtils u = books();
		int audio = u.getMB00101A01().idx;
		assertEquals(0, LMBook.findMap2As(audio, 1, 0, 3).get(0).idx);
		assertEquals(1, LMBook.findMap2As(audio, 1, 1, 0).get(0).idx);
		assertTrue(LMBook.findMap2As(audio, 0, 0, 1).isEmpty());

		LMMap2A byBook = LMBook.getMap2A(BookUtils.B001_ID, 1);
		assertEquals("001A", byBook.start_fname);
		assertEquals("001B", byBook.end_fname);
		assertEquals(4, byBook._1_line_start_idx);
		assertEquals("003A", LMBook.getMap2A(BookUtils.B001_B01_ID, 0).start_fname);

		int map2b = u.getMB00101B012B().idx;
		LMMap2B forward = LMBook.findMap2Bs(map2b, 2, 1, 0).get(0);
		assertEquals(2, forward._2_seg_start_idx);
		assertEquals(1, LMBook.findRevMap2Bs(map2b, 1, 1, 4).get(0).idx);
		assertTrue(LMBook.findRevMap2Bs(map2b, 1, 1, 5).isEmpty());
	}

	@Test
	public void indexesPastTheEndGiveNothing() {
		LMBook book = books().getB00101();
		// Each lookup past its end gives null: segment seg_num, page 2 or -1 of the two-page
		// segment 1, and map range 5.
		assertNull(book.getSegment(book.seg_num));
		assertNull(LMBook.getPage(book.idx, 1, 2));
		assertNull(LMBook.getPage(book.idx, 1, -1));
		assertNull(LMBook.getMap2A(BookUtils.B001_ID, 5));
		// Opening a segment through the audio map's handle also gives null.
		assertNull(LMBook.openSegment(books().getMB00101A01().idx, 0));
		assertFalse(LMBook.getPage(book.idx, 0, 0).getLine(0).hasLink());
	}
}
