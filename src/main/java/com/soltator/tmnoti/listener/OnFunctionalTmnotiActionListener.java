package com.soltator.tmnoti.listener;

/**
 * A view that acts for a functional notice.
 */
public interface OnFunctionalTmnotiActionListener {
    /**
     * The msg_name of the notice the view acts for.
     */
    String msgName();

    /**
     * Whether the current click counts.
     */
    boolean enableClick();
}
