package com.soltator.tmnoti.listener;

/**
 * Marks a view that logs the show of its functional notice.
 */
public interface OnFunctionalTmNotiShowListener extends OnFunctionalTmnotiActionListener {
}
