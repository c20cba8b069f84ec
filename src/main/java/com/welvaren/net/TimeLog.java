/*
 * Keeps named groups of timestamps in static maps and writes each entry to a per-group text file
 * as well. start replaces a group's list and rewrites its file. toc adds an item holding the
 * milliseconds since the previous item and appends the same formatted line to the file, starting
 * the group first if it is unknown. getFormatStr and log read the in-memory list back and mark the
 * group in mHasLogMap, which start resets to false. All of this state is static, so every caller
 * in the process shares it.
 */
package com.welvaren.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 时间日志类<br/>
 * 用于记录某一段程序的时间信息<br/> 
 * ##########<br/> 
 * 用法示例:<br/> 
 * //开始记录,注意group<br/> 
 * TimeLog.start("life");<br/> 
 * //记录某个时间点,注意group,和tag<br/> 
 * TimeLog.toc("life", "1");<br/> 
 * //结束记录,注意group,和tag,这里的group必须是记录开始所用的group<br/> 
 * TimeLog.toc("life", "end");<br/> 
 * ##########<br/> 
 * 后期如果想查看某个group的时间信息,调用下面的方法<br/> 
 * ##########<br/> 
 * TimeLog.log("life");<br/> 
 * ##########<br/> 
 */
public class TimeLog {
	private static final String TAG = "time_line";
	/**
	 * Group name to its items in call order; the first item is the start entry, whose delta stays
	 * 0.
	 */
	private static HashMap<String,ArrayList<TimeItem>> mLogMap;
	/**
	 * Group name to whether getFormatStr has formatted the group since its last start; hasLog
	 * treats a missing key as false.
	 */
	private static HashMap<String,Boolean> mHasLogMap ;
	
	/**
	 * When false, start and toc return null at once and leave the maps and files untouched.
	 */
	private static boolean isRecord = true; //是否需要记录
	private static boolean isSaveToFile = true; //是否保存在文件中
	private static boolean isLog = false; //是否实时log
	
	private static Context mContext = null;
	/**
	 * Computed once when the class loads: the external storage root plus a trailing slash, so each
	 * group's file sits directly in that folder.
	 */
	private final static String SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	
	static {
		// Failures here are only printed, so loading the class never fails because the folder
		// could not be made.
		try {
			File folder = new File(SAVE_PATH);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mLogMap = new HashMap<String, ArrayList<TimeItem>>();
		mHasLogMap = new HashMap<String, Boolean>();
	}
	
	/**
	 * 时间Item
	 */
	public static class TimeItem {
		/**
		 * Milliseconds since the previous item of the same group, as set by toc.
		 */
		long delta = 0;
		/**
		 * Wall-clock milliseconds at the moment the item was recorded.
		 */
		long time = 0;
		String tag = "";
		
		TimeItem() {
			
		}
		
		TimeItem(long time, String tag) {
			this.time = time;
			this.tag = tag;
		}
	}
	
	/**
	 * The context only adds the package name to file names; without init, files are named by the
	 * group alone.
	 */
	public static void init(Context context) {
		TimeLog.mContext = context;
	}
	
	
	/**
	 * 获取某个组的Item个数
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @return Item个数
	 */
	public static int size(String group) {
		try {
			if (mLogMap.containsKey(group)) {
				return mLogMap.get(group).size();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 某个组是否已经调用过log
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @return 是,否
	 */
	public static boolean hasLog(String group) {
		try {
			if (mHasLogMap.containsKey(group)) {
				return mHasLogMap.get(group);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 开始记录时间
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @return 每个事件对应的时间信息
	 */
	public static ArrayList<TimeItem> start(String group){
		// Uses the tag "start", the same tag toc uses when it has to start an unknown group
		// itself.
		return start(group,"start");
	}
	
	/**
	 * 开始记录时间
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @param tag 事件描叙 
	 * @return 每个事件对应的时间信息
	 */
	public static ArrayList<TimeItem> start(String group,String tag){
		ArrayList<TimeItem> list = null;
		if(!isRecord) return list;
		try {
			// A new list replaces any earlier one for the group, so items recorded before this
			// start are dropped.
			list = new ArrayList<TimeItem>();
			mLogMap.put(group, list);
			mHasLogMap.put(group, false);
			list.add(new TimeItem(System.currentTimeMillis(),tag));
			// saveStart deletes the group's file and then writes the tag as its first text, with
			// no leading newline.
			saveStart(group,tag);
			if(isLog) Log.i(group, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * 记录游戏中某一时间点
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @return 每个事件对应的时间信息
	 */
	public static ArrayList<TimeItem> toc(String group){
		return toc(group, "");
	}
	
	/**
	 * 记录游戏中某一时间点
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 * @param tag 事件描叙 
	 * @return 每个事件对应的时间信息
	 */
	public static ArrayList<TimeItem> toc(String group,String tag){
		ArrayList<TimeItem> list = null;
		if(!isRecord) return list;
		try {
			if (mLogMap.containsKey(group)) {
				list = mLogMap.get(group);
			} else {
				// An unknown group is started first, so the item added below gets a delta measured
				// from that new "start" item.
				list = TimeLog.start(group);
			}
			// start hands out the live list, so a caller can empty it; a fresh base item with this
			// tag then keeps the delta below near 0.
			if(list.size() == 0) list.add(new TimeItem(System.currentTimeMillis(),tag));
			TimeItem item = new TimeItem();
			item.time = System.currentTimeMillis();
			if(list.size()>0) {
				// Previous item at 1000 ms and now 1250 ms gives a delta of 250.
				item.delta = item.time-list.get(list.size()-1).time;
			}
			item.tag = tag;
			list.add(item);
			// "%-7d" left-aligns the delta in seven columns: delta 250 with tag "1" gives a
			// newline, "250", four spaces, then "1". The leading newline puts each toc line after
			// the start tag in the file.
			String s = String.format("\n%-7d%s", item.delta,item.tag);
			saveAppend(group,s);
			if(isLog) Log.i(group, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 根据group打印logcat
	 * @param group 组名,用于鉴定事件是从哪里发生的
	 */
	public static void log(String group){
		// Prints on demand, whatever isLog, the real-time switch, says; getFormatStr marks the
		// group as logged.
		String msg = getFormatStr(group);
		Log.i(TAG, "----------");
		Log.i("",msg);
	}
	
	/**
	 * The file is deleted first because saveToFile without append writes from offset 0 and would
	 * leave the tail of an older, longer file in place.
	 */
	private static void saveStart(String group,String val) {
		if (isSaveToFile) {
			File file = new File(getSaveFileName(group));
			if (file.exists()) {
				file.delete();
			}
			TimeLog.saveToFile(group, val, false);
		}
	}
	
	private static void saveAppend(String group,String val) {
		if(isSaveToFile)
			saveToFile(group,val,true);
	}
	
	/**
	 * With package "a.b" and group "life" the path is SAVE_PATH + "a.b.life"; without a context it
	 * is SAVE_PATH + "life".
	 */
	private static String getSaveFileName(String group) {
		String ret = "";
		if (mContext != null) {
			ret = SAVE_PATH + mContext.getPackageName() + "." + group;
		} else {
			ret = SAVE_PATH + group;
		}
		
		return ret;
	}
	
	/**
	 * Mode "rw" creates a missing file. With isAdd the write goes to the current end of the file;
	 * otherwise it starts at offset 0. Any IOException is dropped, so a failed write leaves the
	 * in-memory log unaffected.
	 */
	private static void saveToFile(String group,String val,boolean isAdd) {
		String path = getSaveFileName(group);

		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			try {
				if (isAdd) {
					long end = file.length();
					file.seek(end);
				}
				file.write(val.getBytes("utf-8"));
			} finally {
				file.close();
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Reads the whole file as UTF-8. Because "rw" creates a missing file, an unknown group yields
	 * an empty file and "", and so does any IOException.
	 */
	public static String getSave(String group) {
		String path = getSaveFileName(group);
		
		String ret = "";
		
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			try {
				byte[] buf = new byte[(int)file.length()];
				file.read(buf);
				ret = new String(buf, "utf-8");
			} finally {
				file.close();
			}
		} catch (IOException e) {
		}
		
		
		return ret;
	}
	
	/**
	 * Removes only the file; the group's items in mLogMap and its logged flag remain.
	 */
	public static void clearSave(String group) {
		String path = getSaveFileName(group);
		
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Formats the same lines toc writes, preceded by "[group]" and followed by the total time. An
	 * unknown group gives "[group]" plus "no this group", and any exception gives "error".
	 */
	public static String getFormatStr(String group) {
		try {
			ArrayList<TimeItem> list = null;
			if (mLogMap.containsKey(group)) {
				list = mLogMap.get(group);
			}
			StringBuilder sb = new StringBuilder(1024);
			sb.append("[" + group + "]");
			if (list != null) {
				for (TimeItem item : list) {
					sb.append(String.format("\n%-7d%s", item.delta, item.tag));
				}

				// Items at 1000, 1250 and 1600 ms give a total of 600. A group holding only its
				// start item gives 0.
				long time = list.get(list.size() - 1).time - list.get(0).time;
				sb.append("\n[" + time + "] \t total");
				// Only a group that actually exists is flagged, so hasLog stays false for names
				// that were never started.
				mHasLogMap.put(group, true);
			} else {
				sb.append("\nno this group");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

}
