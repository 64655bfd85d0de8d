/*
 * Callback with three notifications: a link with optional attributes to add to a list, a progress
 * message, and a link to download.
 */
package com.dalteria.myblechat.ext;

import java.util.Map;

public interface IReceiverCallback {
    void addLinkToList(String origurl, Map<String, String> optional);
    void onProgressMessage(String msg);
    void onDownloadUrl(String link, Map<String, String> optional);
}
