package com.soltator.tmnoti.listener;

/**
 * Marks a view that logs the enter (open) of its functional notice.
 */
public interface OnFunctionalTmNotiEnterListener extends OnFunctionalTmnotiActionListener {
}
