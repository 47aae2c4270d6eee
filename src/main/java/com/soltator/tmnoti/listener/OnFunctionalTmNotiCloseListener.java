package com.soltator.tmnoti.listener;

/**
 * Marks a view that logs the close of its functional notice.
 */
public interface OnFunctionalTmNotiCloseListener extends OnFunctionalTmnotiActionListener {
}
