package com.dorrenix.minifc.gameengine.logic;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.gdi.BitmapFont;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.StrBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The best scores of each board (a track), best first. An entry holds the fields "name",
 * "score" and "date". Each board is one record in its own record store, "S:" + board, so
 * the scores outlive the process and go with "Clear App. Data".
 */
public class ScoreBoard {
	public static FieldFormatListener pFieldFormatListener;
	private static int rowNum = 5;
	private static boolean higherIsBetter = true;

	/**
	 * Keeps the best rows entries of each board. With higherIsBetter false a lower score ranks
	 * first, as for times in seconds.
	 */
	public static void init(int rows, boolean higherIsBetter) {
		rowNum = rows;
		ScoreBoard.higherIsBetter = higherIsBetter;
	}

	/**
	 * Ranks the score below the equal ones already on the board; a score that ranks below the
	 * last of a full board is dropped. A null date stores today's date as "mm/dd/yy"; info is not
	 * used.
	 */
	public static void addNewScore(String name, int score, String date, String info, String board) {
		Entry[] entries = load(board);
		int count = Math.min(entries.length, rowNum);
		int rank = 0;
		while (rank < count && (higherIsBetter ? entries[rank].score >= score : entries[rank].score <= score)) {
			++rank;
		}

		if (rank < rowNum) {
			Entry entry = new Entry();
			entry.name = name;
			entry.score = score;
			entry.date = date != null ? date : today();
			Entry[] ranked = new Entry[Math.min(count + 1, rowNum)];
			for (int i = 0; i < ranked.length; ++i) {
				ranked[i] = i < rank ? entries[i] : (i == rank ? entry : entries[i - 1]);
			}
			save(board, ranked);
		}
	}

	/**
	 * Lays out a title row and rowNum entry rows in the box, columns wide, as text sprites in the
	 * box's scene, styled like the box and drawn over it. Title sprites are bright. Each field is
	 * passed through pFieldFormatListener; rows without an entry show emptyText in every column.
	 * bitmapFont, when not null, replaces the box's bitmap font.
	 */
	public static void initDisplay(Sprite box, int columns, String[] keys, String[] titles, BitmapFont bitmapFont, String board, String emptyText) {
		Entry[] entries = load(board);
		Scene scene = box.container;
		int cellWidth = box.width / columns;
		int cellHeight = box.height / (rowNum + 1);
		StrBuf field = StrBuf.newInstance();

		for (int row = 0; row <= rowNum; ++row) {
			for (int column = 0; column < columns; ++column) {
				Sprite cell = new Sprite(box.x + column * cellWidth, box.y + row * cellHeight, cellWidth, cellHeight);
				if (row == 0) {
					cell.setText(titles[column]);
					cell.status = 1;
				} else if (row <= entries.length) {
					entries[row - 1].get(keys[column], field);
					if (pFieldFormatListener != null) {
						pFieldFormatListener.formatField(keys[column], field);
					}
					cell.setText(field);
				} else {
					cell.setText(emptyText);
				}

				cell.z = box.z + 1;
				cell.visible = box.visible;
				cell.color = -1;
				cell.colorBright = -1;
				cell.frame = -1;
				cell.frameBright = -1;
				cell.textSize = box.textSize;
				cell.textFontStyle = box.textFontStyle;
				cell.textColor = box.textColor;
				cell.textColorBright = box.textColorBright;
				cell.textShadow = box.textShadow;
				cell.textAlignment = box.textAlignment;
				cell.textFormatted = box.textFormatted;
				cell.textOffsetX = box.textOffsetX;
				cell.textOffsetY = box.textOffsetY;
				cell.textPadding = box.textPadding;
				cell.bitmapFont = bitmapFont != null ? bitmapFont : box.bitmapFont;
				cell.bitmapFontBright = bitmapFont != null ? bitmapFont : box.bitmapFontBright;
				// uninitDisplay finds the cells of a box by this mark
				cell.userDefined = box;
				scene.addGroup((new StringBuffer()).append(box.name).append('.').append(row).append('.').append(column).toString(), cell);
			}
		}

		field.destruct();
	}

	/**
	 * Removes and destructs the sprites initDisplay added for the box.
	 */
	public static void uninitDisplay(Sprite box) {
		ArrayList groups = box.container.groups;
		for (int i = groups.size - 1; i >= 0; --i) {
			Group group = (Group) groups.elementAt(i);
			if (group.userDefined == box) {
				groups.removeElementAt(i);
				group.destruct();
			}
		}
	}

	private static String today() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) % 100;
		return (new StringBuffer()).append(month < 10 ? "0" : "").append(month).append('/').append(day < 10 ? "0" : "").append(day).append('/').append(year < 10 ? "0" : "").append(year).toString();
	}

	/**
	 * An absent or unreadable board has no entries.
	 */
	private static Entry[] load(String board) {
		RecordStore store = RecordStore.openRecordStore("S:" + board, false);
		if (store == null || store.getNumRecords() == 0) {
			return new Entry[0];
		}

		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			Entry[] entries = new Entry[in.readInt()];
			for (int i = 0; i < entries.length; ++i) {
				Entry entry = new Entry();
				entry.name = in.readUTF();
				entry.score = in.readInt();
				entry.date = in.readUTF();
				entries[i] = entry;
			}
			return entries;
		} catch (IOException e) {
			e.printStackTrace();
			return new Entry[0];
		}
	}

	private static void save(String board, Entry[] entries) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(entries.length);
			for (int i = 0; i < entries.length; ++i) {
				out.writeUTF(entries[i].name);
				out.writeInt(entries[i].score);
				out.writeUTF(entries[i].date);
			}
		} catch (IOException e) {
			// a byte array stream does not fail
		}

		byte[] record = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("S:" + board, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(record, 0, record.length);
		} else {
			store.setRecord(1, record, 0, record.length);
		}
		store.closeRecordStore();
	}

	private static class Entry {
		String name;
		int score;
		String date;

		/**
		 * Puts the raw text of the field named key into dest; an unknown key gives an empty text.
		 */
		void get(String key, StrBuf dest) {
			dest.clear();
			if (key.equals("name")) {
				dest.append(name);
			} else if (key.equals("score")) {
				dest.append(score);
			} else if (key.equals("date")) {
				dest.append(date);
			}
		}
	}

	public interface FieldFormatListener {
		void formatField(String keyword, StrBuf dest);
	}
}
