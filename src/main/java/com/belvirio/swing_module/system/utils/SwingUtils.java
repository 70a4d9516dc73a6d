/*
 * Small static helpers that share no state: a one-level copy of a JSON object into a map, a
 * numeric comparison of dotted version strings, and a recursive release of a view tree's drawables
 * and children when a screen closes.
 */
package com.belvirio.swing_module.system.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwingUtils {

	/**
	 * JSONObject 의 첫 단계만 Map 으로 바꾼다. 안쪽의 JSONObject, JSONArray, JSONObject.NULL 은 그대로 둔다.
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
		// HashMap keeps no key order, so iterating the map need not follow the JSON text's order;
		// an empty object gives an empty map.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, jsonObject.get(key));
		}
		return map;
	}

	/**
	 * 점으로 나뉜 버전을 자리마다 숫자로 비교한다 ("1.10" > "1.9", "1.0.1" > "1.0"). 없는 자리는 0 이다.
	 */
	public static int compareVersion(String left, String right) {
		// trim drops surrounding spaces; a part that is not a decimal integer, such as "1.a",
		// makes parseInt throw NumberFormatException.
		String[] leftParts = left.trim().split("\\.");
		String[] rightParts = right.trim().split("\\.");
		// Runs to the longer array's length, padding the shorter with 0: for "1.0.1" against
		// "1.0", i=2 compares 1 with 0 and returns 1.
		for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
			int leftPart = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
			int rightPart = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
			if (leftPart != rightPart) {
				// Only the sign is kept, so the result is always -1, 0 or 1, never the difference.
				return leftPart < rightPart ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * 화면 종료시 View 와 그 자식들이 잡고 있는 drawable 과 리스너를 놓아준다.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		Drawable background = root.getBackground();
		if (background != null) {
			// Clearing the callback stops the drawable from keeping a reference back to the view.
			background.setCallback(null);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Children are released first, so the whole subtree is handled before the parent is
			// emptied.
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children stay attached.
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
		if (root instanceof ImageView) {
			Drawable image = ((ImageView) root).getDrawable();
			if (image != null) {
				image.setCallback(null);
			}
			((ImageView) root).setImageDrawable(null);
		}
	}
}
