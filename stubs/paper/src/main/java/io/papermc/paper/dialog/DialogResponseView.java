/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
}
