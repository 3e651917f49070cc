/*
 * Keeps three process-wide synchronized lists of pending records (events, page views and crashes),
 * saves them as one JSON snapshot to statData.st, and reloads that file once when the service is
 * initialized. Page start and end calls append a PageRecord while holding the views lock, tell the
 * registered StatLifecycleListener observers, and schedule a save. Saves run on a private
 * "statmodel" HandlerThread and are debounced to 2 seconds. Each non-empty list is written as a
 * JSON object keyed "0", "1", … plus a size key, and loadFromFile counts from 0 up to that size to
 * read it back. ensureSavePath, called by both page recorders, sets the directory the save task
 * writes into.
 */
package com.nordaza;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nordaza.statservice.StatConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SessionState {
    /**
     * Pending event records. saveTask reads this list while holding its monitor, so appends
     * through the synchronized wrapper wait until a snapshot is finished.
     */
    public static volatile List<EventRecord> beans = Collections.synchronizedList(new ArrayList<>());
    /**
     * Pending page records, appended by recordViewPageStart, recordViewPageEnd and loadFromFile.
     * Its monitor is also the lock the page recorders hold while notifying observers.
     */
    public static volatile List<PageRecord> views = Collections.synchronizedList(new LinkedList<>());
    /**
     * Within this class only loadFromFile adds crash records; getCrashes hands the same list to
     * other code.
     */
    private static volatile List<CrashRecord> crashes = Collections.synchronizedList(new LinkedList<>());
    public static final Map<String, Object> sessionCache = Collections.synchronizedMap(new HashMap<>());
    public static final List<PageRecord> sessionRecords = Collections.synchronizedList(new ArrayList<>());
    /**
     * A plain ArrayList. It is iterated on whatever thread records a page, while the views lock is
     * held.
     */
    public List<StatLifecycleListener> observers = new ArrayList<StatLifecycleListener>();
    /**
     * Filled lazily with the app's files directory and read later by saveTask on the handler
     * thread.
     */
    private String savePath = null;
    private HandlerThread handlerThread = null;
    public Handler handler = null;
    /**
     * Overwrites statData.st with one JSON snapshot of all three lists and does nothing when they
     * are all empty. The lists are not cleared afterwards, so each save writes everything still
     * held. For example, two events give statBeanList {"0":{…},"1":{…}} and statBeanSize 2.
     */
    public Runnable saveTask = new Runnable() {
        public final void run() {
            if (SessionState.hasPendingData()) {
                String dirPath = savePath;
                DataOutputStream output = null;
                try {
                    JSONObject root = new JSONObject();
                    // The size check runs outside the lock and only decides whether the section
                    // appears; the entries themselves are read inside the lock.
                    if (SessionState.beans.size() > 0) {
                        JSONObject beanList = new JSONObject();
                        root.put("statBeanList", beanList);
                        List<EventRecord> beanLock = SessionState.beans;
                        synchronized (beanLock) {
                            for (int index = 0; index < SessionState.beans.size(); index++) {
                                JSONObject item = new JSONObject();
                                EventRecord record = SessionState.beans.get(index);
                                item.put("tag", record.label);
                                item.put("value", record.value);
                                item.put("catelog", record.category);
                                item.put("action", record.action);
                                item.put("time", record.timestamp);
                                item.put("network", record.networkType);
                                item.put("ssid", record.ssid);
                                beanList.put(String.valueOf(index), item);
                            }
                            // The size is written inside the same lock as the loop, so it always
                            // equals the number of indexed entries above, which loadFromFile
                            // relies on.
                            root.put("statBeanSize", SessionState.beans.size());
                        }
                    }
                    if (SessionState.views.size() > 0) {
                        JSONObject viewList = new JSONObject();
                        root.put("statViewList", viewList);
                        List<PageRecord> viewLock = SessionState.views;
                        synchronized (viewLock) {
                            for (int i = 0; i < SessionState.views.size(); i++) {
                                JSONObject item = new JSONObject();
                                PageRecord record = SessionState.views.get(i);
                                item.put("pageName", record.pageName);
                                item.put("time", record.timestamp);
                                item.put("property", record.type);
                                item.put("network", record.networkType);
                                item.put("ssid", record.ssid);
                                viewList.put(String.valueOf(i), item);
                            }
                            root.put("statViewPageSize", SessionState.views.size());
                        }
                    }
                    // Crash entries use the short keys "fp" for the log file path and "en" for the
                    // reason; loadFromFile reads the same keys.
                    if (SessionState.crashes.size() > 0) {
                        JSONObject crashList = new JSONObject();
                        root.put("statcrashlist", crashList);
                        List<CrashRecord> crashLock = SessionState.crashes;
                        synchronized (crashLock) {
                            for (int i = 0; i < SessionState.crashes.size(); i++) {
                                JSONObject item = new JSONObject();
                                CrashRecord record = SessionState.crashes.get(i);
                                item.put("fp", record.logFilePath);
                                item.put("time", record.time);
                                item.put("network", record.network);
                                item.put("ssid", record.ssid);
                                item.put("en", record.reason);
                                crashList.put(String.valueOf(i), item);
                            }
                            root.put("statcrashsize", SessionState.crashes.size());
                        }
                    }
                    File file;
                    // FileOutputStream below truncates an existing file, so the file only ever
                    // holds the latest snapshot.
                    if (!(file = new File(dirPath + File.separator + "statData.st")).exists()) {
                        file.createNewFile();
                    }
                    String serialized = String.valueOf(root);
                    output = new DataOutputStream(new FileOutputStream(file));
                    // writeUTF takes at most 65535 bytes, so a longer snapshot is written in pieces
                    // of 20000 chars (3 bytes each at most); a short one stays a single piece.
                    for (int start = 0; start < serialized.length(); start += 20000) {
                        output.writeUTF(serialized.substring(start, Math.min(start + 20000, serialized.length())));
                    }
                    StatContext.logDebug("serialize string is \n " + serialized);
                } catch (Exception e) {
                    e.printStackTrace();
                    StatContext.logError("StatModel serialize " + e.toString());
                } finally {
                    // Runs on both success and failure, so the stream is released even when JSON
                    // building or writing throws.
                    StatContext.closeStream(output);
                }
            } else {
                StatContext.logDebug("no data no need save data");
            }
        }
    };
    public int state = -1;
    public long lastEventTime = -1L;
    /**
     * Created eagerly when the class loads; the constructor starts the handler thread at that
     * moment, not on the first getInstance call.
     */
    private static volatile SessionState instance = new SessionState();

    public static List<EventRecord> getBeans() {
        return beans;
    }

    public static List<PageRecord> getViews() {
        return views;
    }

    public static List<CrashRecord> getCrashes() {
        return crashes;
    }

    /**
     * True as soon as any one of the three lists holds at least one record.
     */
    public static boolean hasPendingData() {
        return views.size() != 0 || beans.size() != 0 || crashes.size() != 0;
    }

    /**
     * Removing the queued task before posting collapses bursts of calls into one save. Calls at
     * t=0 ms and t=1500 ms produce a single save at t=3500 ms. Nothing is saved while stats are
     * disabled or instant upload is on.
     */
    public void scheduleSave() {
        if (!StatConfig.sIsActivityStat) {
            StatContext.logError("StatService is disable!! so dont execute save opreate");
        } else if (StatContext.shouldUploadInstantly()) {
            StatContext.logDebug("StatModel.postSave isInstantUploadData is true , so dont execute save opreate");
        } else {
            if (this.handler != null) {
                StatContext.logDebug("postSave Data");
                this.handler.removeCallbacks(this.saveTask);
                this.handler.postDelayed(this.saveTask, 2000L);
            }
        }
    }

    /**
     * Appends the saved records to the current lists without clearing them first. It returns true
     * if any section had a positive size, and it always deletes the file afterwards, even when
     * parsing fails.
     */
    private static boolean loadFromFile(Context context) {
        boolean loaded = false;
        File file;
        if (!(file = new File(context.getFilesDir().getPath() + File.separator + "statData.st")).exists()) {
            return false;
        } else {
            DataInputStream input = null;
            try {
                // readUTF matches the writeUTF pieces in saveTask; a file written any other way
                // fails here.
                StringBuilder pieces = new StringBuilder();
                input = new DataInputStream(new FileInputStream(file));
                // Reads one writeUTF piece per loop until the stream reports no bytes left, then
                // joins the pieces back into the full JSON text.
                while (input.available() > 0) {
                    pieces.append(input.readUTF());
                }
                String content = pieces.toString();
                if (!TextUtils.isEmpty(content)) {
                    JSONObject root;
                    int count;
                    // optInt gives 0 for a missing key, so an absent section is skipped. Each
                    // entry is looked up by its index string from "0" to count-1.
                    if ((count = (root = new JSONObject(content)).optInt("statBeanSize")) > 0) {
                        JSONObject beanList = root.optJSONObject("statBeanList");

                        for (int index = 0; index < count; ++index) {
                            EventRecord record = new EventRecord();
                            JSONObject item = beanList.optJSONObject(String.valueOf(index));
                            String tag = item.optString("tag");
                            // org.json's optDouble returns NaN when the key is absent, so a
                            // missing value is restored as NaN rather than 0.
                            double value = item.optDouble("value");
                            String category = item.optString("catelog");
                            String action = item.optString("action");
                            String network = item.optString("network");
                            String ssid = item.optString("ssid");
                            record.category = category;
                            record.action = action;
                            record.label = tag;
                            record.value = value;
                            record.networkType = network;
                            record.ssid = ssid;
                            record.timestamp = item.optLong("time");
                            beans.add(record);
                        }

                        loaded = true;
                    }

                    if ((count = root.optInt("statViewPageSize")) > 0) {
                        JSONObject viewList = root.optJSONObject("statViewList");

                        for (int index = 0; index < count; ++index) {
                            PageRecord record = new PageRecord();
                            JSONObject item = viewList.optJSONObject(String.valueOf(index));
                            String pageName = item.optString("pageName");
                            String network = item.optString("network");
                            String ssid = item.optString("ssid");
                            long time = item.optLong("time");
                            record.pageName = pageName;
                            // "property" holds the page type (for example 2, 3 or 4) that saveTask
                            // wrote from record.type.
                            int property = item.optInt("property");
                            record.type = property;
                            record.networkType = network;
                            // The "time" key carries the timestamp field, matching what saveTask
                            // writes.
                            record.timestamp = time;
                            record.ssid = ssid;
                            views.add(record);
                        }

                        loaded = true;
                    }

                    // If a lookup fails midway, the catch below stops loading; records already
                    // appended from earlier sections or entries stay in the lists.
                    if ((count = root.optInt("statcrashsize")) > 0) {
                        JSONObject crashList = root.optJSONObject("statcrashlist");

                        for (int index = 0; index < count; ++index) {
                            CrashRecord record = new CrashRecord();
                            JSONObject item = crashList.optJSONObject(String.valueOf(index));
                            String logFilePath = item.optString("fp");
                            String network = item.optString("network");
                            String ssid = item.optString("ssid");
                            String en = item.optString("en");
                            long time = item.optLong("time");
                            record.logFilePath = logFilePath;
                            record.network = network;
                            record.time = time;
                            record.ssid = ssid;
                            record.reason = en;
                            crashes.add(record);
                        }

                        loaded = true;
                    }

                    StatContext.logDebug("deSerialize string is " + content);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StatContext.logError("StatModel deserialize " + e.toString());
            } finally {
                // The stream is closed before the finally block deletes the file.
                StatContext.closeInputStream(input);
                // the saved file is consumed once it has been read
                if (file.exists()) {
                    file.delete();
                }

            }

            // Stays true if an earlier section was restored, even when a later one threw.
            return loaded;
        }
    }

    /**
     * The result of loadFromFile is ignored. When stats are disabled the file is neither read nor
     * deleted.
     */
    public static void initialize(Context context) {
        if (!StatConfig.sIsActivityStat) {
            StatContext.logError("StatSevice is disable !");
        } else {
            getInstance();
            loadFromFile(context);
        }
    }

    /**
     * handlerThread is always null here because only the constructor sets it, so a thread and its
     * Handler are created exactly once for the singleton.
     */
    private SessionState() {
        if (this.handlerThread == null) {
            (this.handlerThread = new HandlerThread("statmodel")).start();
            this.handler = new Handler(this.handlerThread.getLooper());
        }

    }

    public static SessionState getInstance() {
        return instance;
    }

    /**
     * eventType 4 marks a boot and 3 a session start. timestamp holds the start time in
     * milliseconds. Observers run while the views lock is held.
     */
    public void recordViewPageStart(Context context, String pageName, int eventType) {
        // Runs before the save is scheduled, so saveTask has a directory to write into.
        this.ensureSavePath(context);
        synchronized (views) {
            PageRecord record;
            (record = new PageRecord()).pageName = pageName;
            record.type = eventType;
            record.timestamp = System.currentTimeMillis();
            record.networkType = NetworkInfoHelper.getNetworkTypeName();
            record.ssid = NetworkInfoHelper.getWifiSsid();
            views.add(record);
            // a boot record is handed to the observers right away when online, otherwise kept for later
            if (record.type == 4) {
               if(NetworkInfoHelper.isNetworkAvailable(StatContext.getContext())){
                   Iterator<StatLifecycleListener> iterator = this.observers.iterator();

                   while (iterator.hasNext()) {
                       StatLifecycleListener listener = iterator.next();
                       listener.onStart();
                   }
               } else {
                   // Offline, observers are skipped and the boot record is only scheduled for
                   // saving to disk.
                   this.scheduleSave();
               }
            } else {
                // Session starts (type 3) and any other type go through onResume followed by a
                // save.
                this.notifyObservers();
            }
        }

        StatContext.logInfo("recordViewPageStart " + pageName);
    }

    /**
     * Uses the context's runtime class name as the page name, so an Activity subclass is recorded
     * under its fully qualified class name.
     */
    public final void recordCurrentPageEnd(Context context) {
        this.recordViewPageEnd(context, context.getClass().getName());
    }

    public final void recordViewPageEnd(Context context, String pageName) {
        this.ensureSavePath(context);
        List<PageRecord> lock = views;
        synchronized (lock) {
            PageRecord record;
            (record = new PageRecord()).pageName = pageName;
            // Type 2 marks a page end, next to 3 for a session start and 4 for a boot.
            record.type = 2;
            record.timestamp = System.currentTimeMillis();
            record.networkType = NetworkInfoHelper.getNetworkTypeName();
            record.ssid = NetworkInfoHelper.getWifiSsid();
            views.add(record);
            notifyObservers();
        }
        StatContext.logInfo("recordViewPageEnd " + pageName);
    }

    /**
     * Tells each observer onResume and then schedules a save. Both callers hold the views lock
     * while it runs.
     */
    private void notifyObservers() {
        Iterator<StatLifecycleListener> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            StatLifecycleListener listener = iterator.next();
            listener.onResume();
        }

        this.scheduleSave();
    }

    /**
     * Set once from the first context seen; later calls keep that path.
     */
    private void ensureSavePath(Context context) {
        if (TextUtils.isEmpty(this.savePath)) {
            this.savePath = context.getFilesDir().getPath();
        }

    }

    /**
     * Reads the default display's pixel size only when given an Activity; any other Context
     * returns without doing anything.
     */
    public static void recordScreenMetrics(Context context) {
        if (context instanceof Activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
        }

    }
}
