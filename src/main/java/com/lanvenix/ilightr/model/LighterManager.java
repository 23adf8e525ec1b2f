package com.lanvenix.ilightr.model;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.prefs.Preferences;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lighter cases: the default pack, then the packs that case updates installed in CASES_DIR.
 */
public class LighterManager {

	public static final String TAG = "iLightr";

	/**
	 * Set by the most recent constructor call, as Preferences.instance is.
	 */
	public static LighterManager instance = null;

	public static final File CASES_DIR = new File("/sdcard/ilightr");

	private Context context;
	private Preferences preferences;
	private ArrayList<Lighter> lighters = new ArrayList<Lighter>();

	public LighterManager(Context context, Preferences preferences) {
		this.context = context;
		this.preferences = preferences;
		try {
			loadPack(context.getResources().getXml(R.xml.lighter_pack_default), null);
		} catch (Exception e) {
			throw new RuntimeException("default lighter pack", e);
		}
		File[] files = CASES_DIR.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().endsWith(".xml")) {
					loadPackFile(file);
				}
			}
		}
		instance = this;
	}

	private void loadPack(XmlPullParser parser, File dir) throws XmlPullParserException, IOException {
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("lighter")) {
				lighters.add(new Lighter(context, dir, parser));
			}
		}
	}

	/**
	 * A pack that can't be read is left out.
	 */
	private void loadPackFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				loadPack(parser, file.getParentFile());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "error reading case pack " + file, e);
		}
	}

	public ArrayList<Lighter> getLighters() {
		return lighters;
	}

	/**
	 * The selected case, or the first one while none (or a missing one) is selected.
	 */
	public Lighter getLighter() {
		String name = preferences.getSelectedCaseName();
		for (Lighter lighter : lighters) {
			if (lighter.name.equals(name)) {
				return lighter;
			}
		}
		return lighters.get(0);
	}

	/**
	 * The URLs of the files that the update server's index lists and CASES_DIR lacks. The index
	 * holds one file name a line, relative to the index. Throws when the server can't be read.
	 */
	public ArrayList<String> checkForUpdate() throws IOException {
		URL index = new URL(preferences.getUpdateUrl());
		ArrayList<String> urls = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(index.openStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !new File(CASES_DIR, line).exists()) {
					urls.add(new URL(index, line).toString());
				}
			}
		} finally {
			reader.close();
		}
		return urls;
	}

	/**
	 * Downloads each file into CASES_DIR, then adds the cases of the new packs. True when all
	 * arrived.
	 */
	public boolean update(ArrayList<String> urls) {
		boolean complete = true;
		ArrayList<File> packs = new ArrayList<File>();
		for (String url : urls) {
			File file = new File(CASES_DIR, url.substring(url.lastIndexOf('/') + 1));
			try {
				download(new URL(url), file);
				if (file.getName().endsWith(".xml")) {
					packs.add(file);
				}
			} catch (IOException e) {
				Log.e(TAG, "error downloading " + url, e);
				// a partial file would count as held at the next check
				file.delete();
				complete = false;
			}
		}
		for (File pack : packs) {
			loadPackFile(pack);
		}
		return complete;
	}

	private static void download(URL url, File file) throws IOException {
		InputStream in = url.openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
