/*
 * Process-wide singleton that maps integer event ids to listeners and delivers events on the main
 * thread. addListener stores weak references, so a listener nothing else holds can be collected
 * and is then skipped on delivery. notifyListeners posts to a main-looper Handler, so callbacks
 * run later on the UI thread whatever thread calls it. The listeners map is package-visible, and
 * VideoAdManager clears it wholesale.
 */
package com.nordaza;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分发事件的类
 * 
 */
final public class EventDispatcher {

  public interface EventListener {
    /**
     * 当发生eventId的事件发生时回调
     * 
     * @param eventId
     * @param obj
     */
    void onEvent(int eventId, Object obj);
  }

  /**
   * One list per event id. Cleared references stay in their lists and are only skipped when events
   * are delivered.
   */
  SparseArray<List<WeakReference<EventDispatcher.EventListener>>> listeners =
      new SparseArray<List<WeakReference<EventDispatcher.EventListener>>>();

  private static EventDispatcher instance = null;

  public static EventDispatcher getInstance() {
    if (instance == null) {
      instance = new EventDispatcher();
    }
    return instance;
  }

  /**
   * 注册监听器
   * 
   * @param listener
   * @param eventId
   */
  public void addListener(EventListener listener, int eventId) {
    List<WeakReference<EventListener>> list =
        listeners.get(eventId);
    if (list == null) {
      list = new ArrayList<WeakReference<EventListener>>();
      list.add(new WeakReference(listener));
      listeners.put(eventId, list);
    } else {
      // Duplicates are found by identity among live references, so registering the same object
      // twice for one id adds it once.
      for (WeakReference<EventDispatcher.EventListener> listenerRef : list) {
        if (listenerRef != null && listenerRef.get() != null
            && listenerRef.get() == listener)
          return;
      }
      list.add(new WeakReference(listener));
    }
  }


  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * 通知监听事件的类eventId所有监听器事件发生
   * 
   * @param eventId
   * @param obj
   */
  public void notifyListeners(final int eventId, final Object obj) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The list is looked up when the runnable runs, not when it is posted, so listeners added
        // in between also get the event.
        List<WeakReference<EventDispatcher.EventListener>> list =
            listeners.get(eventId);
        if (list != null) {
          for (WeakReference<EventDispatcher.EventListener> ref : list) {
            if (ref != null && ref.get() != null)
              ref.get().onEvent(eventId, obj);
          }
        }
      }
    });
  }
}
