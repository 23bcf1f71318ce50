/*
 * Starts the app through AppHost, online when the api_base_url system property is set, and prints
 * the action bar's title and subtitle, each line of the main book's first page and every drawer
 * row. It then draws the window's decor view into a bitmap and writes it as target/start.png; the
 * target folder must already exist, since FileOutputStream does not create it.
 */
package com.solnofen.GuangLun;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMLine;
import com.solnofen.lamrimLib.LMPage;
import com.solnofen.lamrimLib.LMWord;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a phone runs it (README): prints what the screen shows and saves a picture
 * of the window to target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// With a course server set, the phone is online and syncs its courses on start.
		GuangLunWnd wnd = (System.getProperty("api_base_url") != null ? AppHost.startOnline()
				: AppHost.start()).get();
		System.out.println("Title:    " + wnd.getSupportActionBar().getTitle());
		System.out.println("Subtitle: " + wnd.getSupportActionBar().getSubtitle());
		// Page 0 of segment 0 of the main book, looked up through LMBook's static getPage by the
		// book's idx.
		LMPage page = LMBook.getPage(wnd._open_book.idx, 0, 0);
		for (int i = 0; i < page.getLineNum(); i++) {
			System.out.println("Line " + (i + 1) + ":   " + text(page.getLine(i)));
		}
		// The drawer fragment's view is the ListView it builds, so its adapter's items are the row
		// labels.
		ListView drawer = (ListView) wnd.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		ListAdapter entries = drawer.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			System.out.println("Drawer:   " + entries.getItem(i));
		}
		View root = wnd.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		File out = new File("target/start.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless and ignores the quality argument.
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture:  " + out.getAbsolutePath());
	}

	static String text(LMLine line) {
		// A one-word line is read with getWord, any other line by joining getWords; an element
		// that is not an LMWord adds nothing.
		if (line.getWordNum() == 1) {
			return word(line.getWord());
		}
		StringBuilder sb = new StringBuilder();
		for (Object w : line.getWords()) {
			sb.append(word(w));
		}
		return sb.toString();
	}

	private static String word(Object w) {
		return w instanceof LMWord ? ((LMWord) w).getWords() : "";
	}
}
