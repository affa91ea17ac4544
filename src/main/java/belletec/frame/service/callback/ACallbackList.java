/*
 * Callback registry that broadcasts from snapshots. beginBroadcast copies the matching entries
 * under the string form of the code, getBroadcastItem reads from that copy, and finishBroadcast
 * drops it, so register or unregister during a broadcast does not change the current one.
 */
package belletec.frame.service.callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ACallbackList<T extends ACallback> {

	private List<T> list = Collections.synchronizedList(new ArrayList<T>());
	private Map<String, List<T>> map = Collections.synchronizedMap(new HashMap<String, List<T>>());

	public void register(T object) {
		// Duplicates, judged by equals, are ignored.
		if (!list.contains(object))
			list.add(object);
	}

	public void unregister(T object) {
		list.remove(object);
	}

	public synchronized int beginBroadcast(int n) {
		String name = getName(n);
		if (map.get(name) != null)
			return -1;// 还未完成那个广播
		List<T> value = handlerList(n);
		map.put(name, value);
		return value.size();
	}

	private List<T> handlerList(int n) {
		List<T> res = new ArrayList<T>();
		// Copying first keeps the loop from racing with concurrent changes to the synchronized
		// list.
		List<T> all = new ArrayList<T>(list);
		for (T a : all) {
			if (a.ACallbackIndex().ordinal() == n)
				res.add(a);
		}
		return res;
	}

	public T getBroadcastItem(int n, int index) {
		String name = getName(n);
		return map.get(name).get(index);
	}

	public void finishBroadcast(int n) {
		String name = getName(n);
		if (map.get(name) != null)
			map.get(name).clear();
		map.remove(name);
	}

	public void clear() {
		list.clear();
	}

	private String getName(int n) {
		return String.valueOf(n);
	}
}
