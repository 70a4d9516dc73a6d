// Stand-in for the Crosswalk web engine (not served): the view's list of loaded URLs.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    public enum Direction {
        BACKWARD, FORWARD
    }

    private final XWalkView view;
    final List<String> urls = new ArrayList<>();
    int current = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    void push(String url) {
        while (urls.size() > current + 1) {
            urls.remove(urls.size() - 1);
        }
        urls.add(url);
        current = urls.size() - 1;
    }

    String currentUrl() {
        return current < 0 ? null : urls.get(current);
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current < urls.size() - 1;
    }

    public void navigate(Direction direction, int steps) {
        int target = direction == Direction.BACKWARD ? current - steps : current + steps;
        if (target < 0 || target >= urls.size()) {
            return;
        }
        current = target;
        // No page is fetched: the stored URL only replays the load callbacks on the view.
        view.notifyLoad(urls.get(current));
    }

    public void clear() {
        String url = currentUrl();
        urls.clear();
        current = -1;
        if (url != null) {
            push(url);
        }
    }
}
