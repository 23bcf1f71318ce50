/*
 * Keeps book database files and audio play lists available on the device. initBookDB copies
 * bundled asset databases into a book folder on external storage when a file is missing, when its
 * size differs from the asset, or on the first run of a new app version, and then opens them with
 * LMBook. Small settings are read and written through the inherited getPref. A separate sound
 * folder holds a gl_s1.mci index and a gl_s1.mcf data file. getGLS1Maps loads and caches the
 * index, the getMapPlayInfo overloads turn segment ranges into MPlayItem lists using durations
 * read with MediaMetadataRetriever, and setGLS1Path clears that cache.
 */
package com.solnofen.GuangLun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;

import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.data.MPlayItem;
import com.solnofen.GuangLun.data.MapInfo;
import com.solnofen.GuangLun.data.MapPlayInfo;
import com.solnofen.GuangLun.data.MusicIndex;
import com.solnofen.GuangLun.data.MusicMaps;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMMap2A;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * The superclass is built with the preference name PREF_LAMRIM and supplies _ctx and getPref.
 * Every setting read here falls back to a default when getPref returns null.
 */
public class BookUtils extends PrefUtils {
    /**
     * Column indices into each row of BOOK_NAMES_ARRAY, so their order must match the five file
     * names in a row.
     */
    public static final int B001_ID = 0;
    public static final int B001_M2A01_ID = 1;
    public static final int B001_B01_ID = 2;
    public static final int B001_B01_M2B01_ID = 3;
    public static final int B001_B01_M2A01_ID = 4;

    /**
     * Course id passed to the timestamp methods by updateCourseW001.
     */
    public static final int COURSE_W001 = 1;

    /**
     * Opened by initBookDB and null before it runs. The three second-book handles also stay null
     * when IS_SUPPORT_SECOND_BOOK is false.
     */
    private LMBook  _b00101;
    private LMBook  _mb00101_a01;
    private LMBook  _b00101_b01;
    private LMBook  _mb00101_b01_b01;
    private LMBook  _mb00101_b01_a01;
    /**
     * Built on first use by getGLS1Maps, shared by all getMapPlayInfo overloads, and reset to null
     * by setGLS1Path so the index is re-read from the new folder.
     */
    private MusicMaps _gl_s1_maps;

    private static final String PREF_LAMRIM     = "PREF_LAMRIM";

    /**
     * Used both as the preference key holding the book folder path and as the folder name appended
     * to the external storage directory.
     */
    private static final String PREF_LAMRIM_BOOK_FOLDER = "Lamrim";

    /**
     * %3d pads with spaces rather than zeros, so w_id 1 produces the key "PREF_course_
     * 1_check_date".
     */
    private static final String PREF_COURSE_CHECK_FORMAT = "PREF_course_%3d_check_date";

    private static final String PREF_SELECT_SOUND_IDX = "PREF_select_sound_idx";

    private static final String PREF_SCREEN_LAYOUT = "screen_layout";

    /**
     * Row indices into BOOK_NAMES_ARRAY. The constructor does not range-check _book_lang, so any
     * value other than 0 or 1 fails with an index exception when initBookDB builds the first path.
     */
    public static final int BOOK_LANG_TW = 0;
    public static final int BOOK_LANG_CN = 1;
    private int _book_lang;
    /**
     * The two rows differ only in columns 0 and 2; the three map files are the same for both
     * languages.
     */
    private static final String[][] BOOK_NAMES_ARRAY = {
            {"b00101.bkdb", "mb00101_a01.bkdb", "b00101_b01.bkdb", "mb00101_b01.bkdb", "mb00101_b01_a01.bkdb"},
            {"b00102.bkdb", "mb00101_a01.bkdb", "b00102_b01.bkdb", "mb00101_b01.bkdb", "mb00101_b01_a01.bkdb"},
    };

    /**
     * When false, initBookDB skips copying and opening the three second-book files, and
     * supportSecBook reports false.
     */
    private static boolean IS_SUPPORT_SECOND_BOOK = true;
    /**
     * When false, checkInitDBByAppVersion always returns false, so files are recopied only when
     * they are missing or their size differs from the asset.
     */
    private static boolean INIT_BOOK_DB_BY_APP_VERSION = true;   //if true, then update DB if version change

    /**
     * Only stores the language row; no file work happens until initBookDB is called.
     */
    public BookUtils(Context ctx, int book_lang) {
        super(ctx, PREF_LAMRIM);
        _book_lang = book_lang;
    }

    /**
     * The flag key embeds the package versionName, so each new version name starts unflagged.
     * Returns true when that key is not yet set, when prefs are unavailable, or when the package
     * lookup fails, so every failure leads to a recopy rather than to keeping stale files.
     */
    private boolean checkInitDBByAppVersion() {
        boolean check_init = INIT_BOOK_DB_BY_APP_VERSION;
        if( !check_init ) {
            return false;
        }
        try {
            PackageInfo pInfo = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
            String version = "INIT_DB_VERSION_" + pInfo.versionName;
            SharedPreferences pref = getPref();
            if( pref != null ) {
                check_init = !pref.getBoolean(version, false);
            }
            return check_init;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the same per-version key that checkInitDBByAppVersion reads, so later launches of
     * this version stop forcing a copy.
     */
    private void setCheckInitDBByAppVersion() {
        try {
            PackageInfo pInfo = this._ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
            String version = "INIT_DB_VERSION_" + pInfo.versionName;
            SharedPreferences pref = getPref();
            if( pref != null ) {
                pref.edit().putBoolean(version, true).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to portrait when unset or when there are no prefs.
     */
    public int getScreenLayout() {
        int screen_layout = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        SharedPreferences pref = getPref();
        if( pref != null ) {
            screen_layout = pref.getInt(PREF_SCREEN_LAYOUT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return screen_layout;
    }

    /**
     * commit writes synchronously, so the value is on disk before this returns.
     */
    public void setScreenLayout(int screen_layout) {
        SharedPreferences pref = getPref();
        if( pref != null ) {
            pref.edit().putInt(PREF_SCREEN_LAYOUT, screen_layout).commit();
        }
    }

    /**
     * Stored values of 1 or below read back as 1, so 1 is both the default and the floor; for
     * example, a stored 0 returns 1 and a stored 3 returns 3.
     */
    public int getSelectSoundIdx() {
        int ret = 1;
        SharedPreferences pref = getPref();
        if( pref != null ) {
            ret = pref.getInt(PREF_SELECT_SOUND_IDX, 1);
        }
        if( ret <= 1 )
            ret = 1;
        return ret;
    }

    public void setSelectSoundIdx(int val) {
        SharedPreferences pref = getPref();
        if( pref != null ) {
            pref.edit().putInt(PREF_SELECT_SOUND_IDX, val).commit();
        }
    }

    /**
     * Files must be copied before LMBook opens them, and the version flag is recorded last. If the
     * app stops before that point, the next launch forces the copy again.
     */
    public void initBookDB( ) {
        String folder = getBookPath();
        // Computed once so that every file in this pass shares the same forced-copy decision.
        boolean force_init_db = checkInitDBByAppVersion();

        initBook(folder, force_init_db);
        initMap(folder, force_init_db);
        // Opens from a path rebuilt with getBookPath, which re-reads the stored folder preference
        // and can create the folder.
        _b00101 = LMBook.openBook(getBookPath() + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_ID]);
        _mb00101_a01 = LMBook.openMap(getBookPath() + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_M2A01_ID]);

        if( IS_SUPPORT_SECOND_BOOK ) {
            initSecBook(folder, force_init_db);
            initSecBookMap2B(folder, force_init_db);
            initSecBookMap2A(folder, force_init_db);
            _b00101_b01 = LMBook.openBook(getBookPath() + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_ID]);
            _mb00101_b01_b01 = LMBook.openMap(getBookPath() + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2B01_ID]);
            _mb00101_b01_a01 = LMBook.openMap(getBookPath() + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2A01_ID]);
        }

        // Copy errors are caught inside the init methods, so this flag is recorded whenever the
        // copy was forced, whatever each copy's outcome.
        if( force_init_db ) {
            setCheckInitDBByAppVersion();
        }
    }

    public boolean supportSecBook() {
        return IS_SUPPORT_SECOND_BOOK;
    }

    /**
     * These return null until initBookDB has run.
     */
    public LMBook getB00101() { return _b00101; }
    public LMBook getMB00101A01() { return _mb00101_a01; }
    public LMBook  getB00101B01() { return _b00101_b01; }
    public LMBook  getMB00101B012B() { return _mb00101_b01_b01; }
    public LMBook  getMB00101B012A() { return _mb00101_b01_a01; }

    /**
     * Loaded once and cached. While either audio file is missing the field stays null, so the file
     * check repeats on every call.
     */
    public MusicMaps getGLS1Maps() {
        if( _gl_s1_maps == null && hasGLS1Files() ) {
            String gl_s1_mci = getGLS1Mci();
            _gl_s1_maps = new MusicMaps(this._ctx);
            _gl_s1_maps.readIndexs(gl_s1_mci);
        }
        return _gl_s1_maps;
    }

    /* add play info from lamrim map */
    public MapPlayInfo getMapPlayInfo(int book_id, LMMap2A map2a) {
        MapPlayInfo map_play_info = null;
        MusicMaps mpmaps = getGLS1Maps();
        if( mpmaps == null ) {
            return null;
        }
        // One stream is opened for the whole method. Its descriptor is shared by every segment,
        // because every segment lives at its own offset inside the single mcf file, and the stream
        // is closed only after the loop.
        FileDescriptor mcf_fd = null;
        String mcf_path = getGLS1Mcf();
        File mcf_file = new File(mcf_path);
        FileInputStream fis;
        try {
            fis = new FileInputStream(mcf_file);
            mcf_fd = fis.getFD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        map_play_info = new MapPlayInfo(MapInfo.MAP_BY_MAP2A, book_id, map2a.idx, 0, 1);
        map_play_info._map_obj = map2a;
        // The first three characters of a name are the file number and the fourth selects the
        // side: "B" gives side 1 and anything else gives side 0. For example, "012B" gives sf_idx
        // 12 and sf_sidx 1.
        String sfname = map2a.start_fname;
        int sf_idx = Integer.parseInt(sfname.substring(0, 3));
        int sf_sidx = 0;
        if( sfname.startsWith("B", 3) )
            sf_sidx = 1;
        String efname = map2a.end_fname;
        int ef_idx = Integer.parseInt(efname.substring(0, 3));
        int ef_sidx = 0;
        if( efname.startsWith("B", 3) )
            ef_sidx = 1;
        // The total starts at 1 and each kept segment adds its inclusive length in seconds.
        map_play_info._total_play_sec = 1;
        // Worked example from "012B" to "014A": 12A is skipped because it lies before the start
        // side, and 12B starts at the map start time. 13A and 13B play in full, 14A ends at the
        // map end time, and 14B is skipped because it lies after the end side.
        for(int i=sf_idx; i<=ef_idx; i++) {
            for(int j=0; j<2; j++) {
                int start = 0;
                int end = -1;   //in seconds
                // Only the first file of the range uses a start time; every other segment starts
                // at 0.
                if( i == sf_idx ) {
                    if( j == sf_sidx ) {
                        start = map2a.start_hh * 3600 + map2a.start_mm * 60 + map2a.start_ss;
                    } else if( j < sf_sidx ) {
                        continue;
                    }
                }
                // end stays -1 for every segment except the last one, and -1 means play to the end
                // of the segment.
                if( i == ef_idx ) {
                    if( j == ef_sidx ) {
                        end = map2a.end_hh * 3600 + map2a.end_mm * 60 + map2a.end_ss;
                    } else if( j > ef_sidx ) {
                        continue;
                    }
                }
                String name = String.format("%1$03d", i);
                if( j == 0 ) {
                    name += "A";
                } else {
                    name += "B";
                }
                // Converts a file number and side into an index id: 012B gives (12-1)*2+2 = 24,
                // and 014A gives 13*2+1 = 27. The third overload inverts this formula.
                int mid = (i-1) * 2 + (j+1);
                MusicIndex mi = _gl_s1_maps.find(mid);
                if( mi == null ) {
                    // A segment that has no index entry is left out without failing the whole
                    // list.
                    continue;
                }
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    // Points the retriever at this segment's byte range inside the shared mcf
                    // descriptor.
                    metaRetriever.setDataSource(mcf_fd, mi._offset, mi._length);
                    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is in milliseconds; integer division truncates it to
                    // whole seconds, so 125900 becomes 125.
                    long dur = Long.parseLong(duration) / 1000;
                    try { metaRetriever.release(); } catch (IOException e) { }
                    // A bounded segment adds end-start+1. An open segment adds dur-start+1; for
                    // example, a segment with start 30 and dur 125 adds 96.
                    if( end != -1 ) {
                        map_play_info._total_play_sec += end - start + 1;
                    } else {
                        map_play_info._total_play_sec += dur - start + 1;
                    }
                    // dur is narrowed to int here. The item keeps the segment offset and length so
                    // that playback can address the same range of the mcf file.
                    MPlayItem item = new MPlayItem(  map2a.idx, name, mcf_path,
                            (int)dur, start, end,
                            mi._offset, mi._length );
                    item.setMapInfo( book_id, map2a._1_seg_start_idx, map2a._1_page_start_idx,
                            map2a._1_line_start_idx, map2a.idx);
                    map_play_info._play_list.add(item);
                } catch(IllegalArgumentException e) {
                    // unreadable segment: skip it
                    try { metaRetriever.release(); } catch (IOException e2) { }
                    continue;
                }
            }
        }
        // Reached on every path that got past opening the stream, so the descriptor used by the
        // items is closed before returning.
        try { fis.close(); } catch (IOException e) { }
        return map_play_info;
    }

    /**
     * Same range walk as the map-entry overload, but the bounds and start and end seconds come
     * from the schedule. Segments with a non-positive length are also skipped, and a segment whose
     * metadata cannot be read makes the whole call return null.
     */
    public MapPlayInfo getMapPlayInfo(Schedule schedule) {
        MapPlayInfo map_play_info = null;
        MusicMaps mpmaps = getGLS1Maps();
        if( mpmaps == null ) {
            return null;
        }
        FileDescriptor mcf_fd = null;
        String mcf_path = getGLS1Mcf();
        File mcf_file = new File(mcf_path);
        FileInputStream fis;
        try {
            fis = new FileInputStream(mcf_file);
            mcf_fd = fis.getFD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The map id is the schedule id narrowed to int, and the schedule object itself is kept as
        // _map_obj.
        map_play_info = new MapPlayInfo(MapInfo.MAP_BY_SCHEDULE, schedule.getBookIdx(), (int)schedule.getId(), 0, 0);
        map_play_info._map_obj = schedule;
        String sfname = schedule.getStartAudioFile();
        int sf_idx = Integer.parseInt(sfname.substring(0, 3));
        int sf_sidx = 0;
        if( sfname.startsWith("B", 3) )
            sf_sidx = 1;
        String efname = schedule.getEndAudioFile();
        int ef_idx = Integer.parseInt(efname.substring(0, 3));
        int ef_sidx = 0;
        if( efname.startsWith("B", 3) )
            ef_sidx = 1;
        map_play_info._total_play_sec = 1;
        for(int i=sf_idx; i<=ef_idx; i++) {
            for(int j=0; j<2; j++) {
                int start = 0;
                int end = -1;   //in seconds
                if( i == sf_idx ) {
                    if( j == sf_sidx ) {
                        start = schedule.getStartAudioSec();
                    } else if( j < sf_sidx ) {
                        continue;
                    }
                }
                if( i == ef_idx ) {
                    if( j == ef_sidx ) {
                        end = schedule.getEndAudioSec();
                    } else if( j > ef_sidx ) {
                        continue;
                    }
                }
                String name = String.format("%1$03d", i);
                if( j == 0 ) {
                    name += "A";
                } else {
                    name += "B";
                }
                int mid = (i-1) * 2 + (j+1);
                MusicIndex mi = _gl_s1_maps.find(mid);
                // Besides a missing entry, a zero or negative length is skipped here before the
                // retriever is given the range.
                if( mi == null || mi._length <= 0 ) {
                    continue;
                }
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(mcf_fd, mi._offset, mi._length);
                    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long dur = Long.parseLong(duration) / 1000;
                    try { metaRetriever.release(); } catch (IOException e) { }
                    if( end != -1 ) {
                        map_play_info._total_play_sec += end - start + 1;
                    } else {
                        map_play_info._total_play_sec += dur - start + 1;
                    }
                    MPlayItem item = new MPlayItem(  schedule.getId(), name, mcf_path,
                            (int)dur, start, end,
                            mi._offset, mi._length );
                    item.setMapInfo( schedule.getBookIdx(), schedule.getStartSegIdx(),
                            schedule.getStartPageIdx(), schedule.getStartLineIdx(), -1);
                    map_play_info._play_list.add(item);
                } catch(IllegalArgumentException e) {
                    // Unlike the first overload, one unreadable segment discards the whole list:
                    // both the retriever and the stream are released, and null is returned.
                    e.printStackTrace();
                    try { metaRetriever.release(); } catch (IOException e2) { }
                    try { fis.close(); } catch (IOException e2) { }
                    return null;
                }
            }
        }
        try { fis.close(); } catch (IOException e) { }
        return map_play_info;
    }

    /**
     * Builds a one-item list that plays segment mid from start_time to its end. It returns null
     * only when the audio files or the stream are unavailable.
     */
    public MapPlayInfo getMapPlayInfo(int mid, int start_time) {
        MapPlayInfo map_play_info = null;
        MusicMaps mpmaps = getGLS1Maps();
        if( mpmaps == null ) {
            return null;
        }
        FileDescriptor mcf_fd = null;
        String mcf_path = getGLS1Mcf();
        File mcf_file = new File(mcf_path);
        FileInputStream fis;
        try {
            fis = new FileInputStream(mcf_file);
            mcf_fd = fis.getFD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The book id is fixed at 2 for play lists made from a raw index id.
        map_play_info = new MapPlayInfo(MapInfo.MAP_BY_AUDIO_FILE, 2, mid, start_time, 1);
        map_play_info._map_obj = null;
        MusicIndex mi = _gl_s1_maps.find(mid);
        // An unknown mid still returns the MapPlayInfo, with an empty play list rather than null.
        if( mi == null ) {
            try { fis.close(); } catch (IOException e) { }
            return map_play_info;
        }
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // Unlike the other overloads, this one has no catch around the retriever calls, so a
        // failure here propagates to the caller.
        metaRetriever.setDataSource(mcf_fd, mi._offset, mi._length);
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long dur = Long.parseLong(duration) / 1000;
        try { metaRetriever.release(); } catch (IOException e) { }
        // _total_play_sec is not reset here, so this adds to whatever value the constructor set.
        map_play_info._total_play_sec += dur - start_time + 1;

        // Inverts the id formula: mid 24 gives ni = 23/2+1 = 12 and si = 23%2 = 1, so the name is
        // "012B".
        int ni = (mid-1) / 2 + 1;
        int si = (mid-1) % 2;
        String name = String.format("%03d%s", ni, si==0?"A":"B");
        MPlayItem item = new MPlayItem( mid, name, mcf_path, (int)dur, start_time, -1, mi._offset, mi._length);
        // Only the book id is set; the segment, page, line and map fields use -1.
        item.setMapInfo( 2, -1, -1, -1, -1);
        map_play_info._play_list.add(item);

        try { fis.close(); } catch (IOException e) { }
        return map_play_info;
    }

    /**
     * Returns 0 when the key was never written or prefs are unavailable, and updateCourseW001
     * treats 0 as "update now".
     */
    public long getCourseUpdateTimeStamp(int w_id) {
        long ts = 0L;
        SharedPreferences pref = getPref();
        if( pref != null ) {
            String ps = String.format(PREF_COURSE_CHECK_FORMAT, w_id);
            ts = pref.getLong(ps, 0);
        }
        return ts;
    }

    public void setCourseUpdateTimeStamp(int w_id, long time_stamp) {
        SharedPreferences pref = getPref();
        if( pref != null ) {
            String pk = String.format(PREF_COURSE_CHECK_FORMAT, w_id);
            pref.edit().putLong(pk, time_stamp).commit();
        }
    }

    /**
     * Returns true when no timestamp is stored, when the year or month differs from now, or when
     * today's day of the month is more than 3 past the stored day. For example, a stored day of 10
     * gives true on day 14 (difference 4) and false on day 13 (difference 3).
     */
    public boolean updateCourseW001() {
        long ts = getCourseUpdateTimeStamp(COURSE_W001);
        if( ts == 0 )
            return true;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        int ty = cal.get(Calendar.YEAR);
        int tm = cal.get(Calendar.MONTH);
        int td = cal.get(Calendar.DAY_OF_MONTH);

        long cs = System.currentTimeMillis();
        cal.setTimeInMillis(cs);
        int cy = cal.get(Calendar.YEAR);
        int cm = cal.get(Calendar.MONTH);
        int cd = cal.get(Calendar.DAY_OF_MONTH);

        if( ty != cy || tm != cm )
            return true;
        if( cd - td > 3 )
            return true;
        return false;
    }

    /**
     * Resolves the book folder from the stored preference. When no folder is stored and external
     * storage is mounted, it uses the storage root plus "Lamrim" and saves that path. Returns null
     * when prefs are unavailable or storage is not mounted.
     */
    public String getBookPath() {
        String book_path = null;
        SharedPreferences pref = getPref();
        if( pref != null ) {
            book_path = pref.getString(PREF_LAMRIM_BOOK_FOLDER, null);
            if( book_path == null ) {
                String state = Environment.getExternalStorageState();
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    //sdcard is available
                    File extDir = Environment.getExternalStorageDirectory();
                    book_path = extDir.getPath() + File.separator + PREF_LAMRIM_BOOK_FOLDER;
                    pref.edit().putString(PREF_LAMRIM_BOOK_FOLDER, book_path).commit();
                }
            }
        }
        if( book_path != null ) {
            File dir = new File(book_path);
            // mkdir creates a single level only, and its result is not checked, so a folder that
            // cannot be created is not reported here.
            if( !dir.isDirectory() ) {
                dir.mkdir();
            }
        }
        return book_path;
    }

    /**
     * The sound folder is the first line of gl_s1.path inside the book folder. A missing file, an
     * unreadable file, an empty file (readLine returns null) or a line of "." all fall back to the
     * book folder itself.
     */
    public String getGLS1Path() {
        String gls1_path = null;
        String book_path = getBookPath();
        String path_fname = book_path + File.separator + "gl_s1.path";
        File path_f = new File(path_fname);
        if( path_f.exists() && path_f.isFile()) {
            BufferedReader br;
            String line;
            try {
                br = new BufferedReader(new FileReader(path_f));
                line = br.readLine();
                gls1_path = line;
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After this point the result equals book_path whenever no usable line was read, so it is
        // null only when getBookPath is null.
        if( gls1_path == null || TextUtils.equals(".", gls1_path) ) {
            gls1_path = book_path;
        }
        return gls1_path;
    }

    /**
     * Makes folder the sound folder: it becomes the first line of gl_s1.path in the book folder.
     */
    public void setGLS1Path(String folder) {
        try {
            FileWriter fw = new FileWriter(getBookPath() + File.separator + "gl_s1.path");
            fw.write(folder + "\n");
            fw.close();
            _gl_s1_maps = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a per-course CSV path such as course001/<year><month>.csv under the book folder,
     * creating the course folder when it is missing. %02d pads the month, so month 3 becomes "03".
     */
    public String getCoursePath(int course_wid, int year, int month) {
        String c_path = null;
        String book_path = getBookPath();
        String c_folder = book_path + File.separator + String.format("course%03d", course_wid);
        if( c_folder != null ) {
            File dir = new File(c_folder);
            if( !dir.isDirectory() ) {
                dir.mkdir();
            }
            c_path = c_folder + File.separator + String.format("%d%02d.csv", year, month);
        }
        return c_path;
    }

    /**
     * Both gl_s1.mci and gl_s1.mcf must exist as regular files in the sound folder; getGLS1Maps
     * loads nothing otherwise.
     */
    public boolean  hasGLS1Files() {
        String gls1_path = getGLS1Path();
        if( gls1_path == null )
            return false;
        String mci_path = gls1_path + File.separator + "gl_s1.mci";
        File mci_file = new File(mci_path);
        if( !mci_file.exists() || !mci_file.isFile()) {
            return false;
        }
        String mcf_path = gls1_path + File.separator + "gl_s1.mcf";
        File mcf_file = new File(mcf_path);
        if( !mcf_file.exists() || !mcf_file.isFile() ) {
            return false;
        }
        return (true);
    }

    /**
     * Both paths are derived from getGLS1Path on every call, so they follow any folder set with
     * setGLS1Path.
     */
    public String getGLS1Mci( ) {
        String gls1_path = getGLS1Path();
        return ( gls1_path + File.separator + "gl_s1.mci" );
    }
    public String getGLS1Mcf( ) {
        String gls1_path = getGLS1Path();
        return ( gls1_path + File.separator + "gl_s1.mcf" );
    }

    /**
     * Copies column B001_ID from assets to the book folder. The other four init methods repeat
     * these steps for their own column. The copy happens when it is forced, when the target is not
     * a regular file, or when the asset's available() size differs from the file length.
     */
    void initBook(String folder, boolean force_init_db) {
        FileOutputStream extDB = null;
        InputStream assDB = null;
        AssetManager assm;
        long old_size, new_size;
        boolean copy_file = false;

        String book_path = folder + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_ID];
        File book_file = new File(book_path);

        assm = this._ctx.getAssets( );
        // do/while(false) acts as a block that break can leave early; it runs exactly once.
        do {
            if( force_init_db ) {
                copy_file = true;
                break;
            }
            if( !book_file.isFile() ) {
                copy_file = true;
                break;
            }
            // When the sizes differ, the open asset stream is kept so the copy below reuses it.
            // When they match, the stream is closed and nothing is copied.
            try {
                assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_ID]);
                if( assDB == null ) {
                    break;
                }
                new_size = assDB.available( );
                old_size = book_file.length();
                if( new_size != old_size ) {
                    copy_file = true;
                } else {
                    assDB.close( );
                }
            } catch (IOException e) {
                // An I/O error while checking leaves copy_file false, so the existing file is kept
                // as it is.
                e.printStackTrace();
            }
        } while( false );
        if( copy_file ) {
            do {
                try {
                    // Opens the asset only when the check step never opened it, which happens in
                    // the forced and missing-file cases.
                    if (assDB == null) {
                        assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_ID]);
                        if (assDB == null) {
                            break;
                        }
                    }
                    // FileOutputStream truncates any existing file, so the old copy is replaced in
                    // place.
                    extDB = new FileOutputStream(new File(book_path));

                    byte buf[] = new byte[128];
                    // Copies in 128-byte chunks until read returns 0 or -1.
                    while (true) {
                        int numread = assDB.read(buf);
                        if (numread > 0) {
                            extDB.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    extDB.flush( );
                    extDB.close( );
                    assDB.close( );
                } catch (IOException e) {
                    // On an I/O error both streams are closed, and a partly written file can
                    // remain. The next launch recopies it only if its size differs from the asset
                    // or the copy is forced.
                    if (assDB != null)
                        try { assDB.close( ); } catch (IOException e2) { }
                    if (extDB != null)
                        try { extDB.close( ); } catch (IOException e2) { }
                }
            } while( false );
        }
    }

    /**
     * Same check-and-copy steps as initBook, for column B001_M2A01_ID; initBookDB later opens this
     * file with LMBook.openMap.
     */
    void initMap(String folder, boolean force_init_db) {
        FileOutputStream extDB = null;
        InputStream assDB = null;
        AssetManager    assm;
        long            old_size, new_size;
        boolean copy_file = false;

        String book_path = folder + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_M2A01_ID];
        File book_file = new File(book_path);

        assm = this._ctx.getAssets( );
        do {
            if( force_init_db ) {
                copy_file = true;
                break;
            }
            if( !book_file.isFile() ) {
                copy_file = true;
                break;
            }
            try {
                assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_M2A01_ID]);
                if( assDB == null ) {
                    break;
                }
                new_size = assDB.available( );
                old_size = book_file.length();
                if( new_size != old_size ) {
                    copy_file = true;
                } else {
                    assDB.close( );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while( false );
        if( copy_file ) {
            do {
                try {
                    if (assDB == null) {
                        assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_M2A01_ID]);
                        if (assDB == null) {
                            break;
                        }
                    }
                    extDB = new FileOutputStream(new File(book_path));

                    byte buf[] = new byte[128];
                    while (true) {
                        int numread = assDB.read(buf);
                        if (numread > 0) {
                            extDB.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    extDB.flush( );
                    extDB.close( );
                    assDB.close( );
                } catch (IOException e) {
                    if (assDB != null)
                        try { assDB.close( ); } catch (IOException e2) { }
                    if (extDB != null)
                        try { extDB.close( ); } catch (IOException e2) { }
                }
            } while( false );
        }
    }

    /**
     * Same check-and-copy steps for column B001_B01_ID; initBookDB runs it only when
     * IS_SUPPORT_SECOND_BOOK is true.
     */
    void initSecBook(String folder, boolean force_init_db) {
        FileOutputStream extDB = null;
        InputStream assDB = null;
        AssetManager    assm;
        long            old_size, new_size;
        boolean copy_file = false;

        String book_path = folder + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_ID];
        File book_file = new File(book_path);

        assm = this._ctx.getAssets( );
        do {
            if( force_init_db ) {
                copy_file = true;
                break;
            }
            if( !book_file.isFile() ) {
                copy_file = true;
                break;
            }
            try {
                assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_ID]);
                if( assDB == null ) {
                    break;
                }
                new_size = assDB.available( );
                old_size = book_file.length();
                if( new_size != old_size ) {
                    copy_file = true;
                } else {
                    assDB.close( );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while( false );
        if( copy_file ) {
            do {
                try {
                    if (assDB == null) {
                        assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_ID]);
                        if (assDB == null) {
                            break;
                        }
                    }
                    extDB = new FileOutputStream(new File(book_path));

                    byte buf[] = new byte[128];
                    while (true) {
                        int numread = assDB.read(buf);
                        if (numread > 0) {
                            extDB.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    extDB.flush( );
                    extDB.close( );
                    assDB.close( );
                } catch (IOException e) {
                    if (assDB != null)
                        try { assDB.close( ); } catch (IOException e2) { }
                    if (extDB != null)
                        try { extDB.close( ); } catch (IOException e2) { }
                }
            } while( false );
        }
    }

    /**
     * Same check-and-copy steps for column B001_B01_M2B01_ID, which initBookDB opens with
     * LMBook.openMap.
     */
    void initSecBookMap2B(String folder, boolean force_init_db) {
        FileOutputStream extDB = null;
        InputStream assDB = null;
        AssetManager    assm;
        long            old_size, new_size;
        boolean copy_file = false;

        String book_path = folder + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2B01_ID];
        File book_file = new File(book_path);

        assm = this._ctx.getAssets( );
        do {
            if( force_init_db ) {
                copy_file = true;
                break;
            }
            if( !book_file.isFile() ) {
                copy_file = true;
                break;
            }
            try {
                assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2B01_ID]);
                if( assDB == null ) {
                    break;
                }
                new_size = assDB.available( );
                old_size = book_file.length();
                if( new_size != old_size ) {
                    copy_file = true;
                } else {
                    assDB.close( );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while( false );
        if( copy_file ) {
            do {
                try {
                    if (assDB == null) {
                        assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2B01_ID]);
                        if (assDB == null) {
                            break;
                        }
                    }
                    extDB = new FileOutputStream(new File(book_path));

                    byte buf[] = new byte[128];
                    while (true) {
                        int numread = assDB.read(buf);
                        if (numread > 0) {
                            extDB.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    extDB.flush( );
                    extDB.close( );
                    assDB.close( );
                } catch (IOException e) {
                    if (assDB != null)
                        try { assDB.close( ); } catch (IOException e2) { }
                    if (extDB != null)
                        try { extDB.close( ); } catch (IOException e2) { }
                }
            } while( false );
        }
    }

    /**
     * Same check-and-copy steps for column B001_B01_M2A01_ID, which initBookDB opens with
     * LMBook.openMap.
     */
    void initSecBookMap2A(String folder, boolean force_init_db) {
        FileOutputStream extDB = null;
        InputStream assDB = null;
        AssetManager    assm;
        long            old_size, new_size;
        boolean copy_file = false;

        String book_path = folder + File.separator + BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2A01_ID];
        File book_file = new File(book_path);

        assm = this._ctx.getAssets( );
        do {
            if( force_init_db ) {
                copy_file = true;
                break;
            }
            if( !book_file.isFile() ) {
                copy_file = true;
                break;
            }
            try {
                assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2A01_ID]);
                if( assDB == null ) {
                    break;
                }
                new_size = assDB.available( );
                old_size = book_file.length();
                if( new_size != old_size ) {
                    copy_file = true;
                } else {
                    assDB.close( );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while( false );
        if( copy_file ) {
            do {
                try {
                    if (assDB == null) {
                        assDB = assm.open(BOOK_NAMES_ARRAY[_book_lang][B001_B01_M2A01_ID]);
                        if (assDB == null) {
                            break;
                        }
                    }
                    extDB = new FileOutputStream(new File(book_path));

                    byte buf[] = new byte[128];
                    while (true) {
                        int numread = assDB.read(buf);
                        if (numread > 0) {
                            extDB.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    extDB.flush( );
                    extDB.close( );
                    assDB.close( );
                } catch (IOException e) {
                    if (assDB != null)
                        try { assDB.close( ); } catch (IOException e2) { }
                    if (extDB != null)
                        try { extDB.close( ); } catch (IOException e2) { }
                }
            } while( false );
        }
    }

    private void addCourseWID001() {
    }
}
