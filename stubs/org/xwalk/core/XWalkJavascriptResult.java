// Stand-in for the Crosswalk web engine (not served): the answer to a page's modal dialog.
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void confirm();

    void cancel();
}
