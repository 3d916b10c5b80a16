/*
 * Holds resource ids that name script commands. The class and its nested holder have private
 * constructors, so they are used only through their static fields.
 */
package net.quaritor.mobicontrol.common;

import net.quaritor.mobicontrol.core.R;

/**
 * Resources that name script commands to the server.
 */
public final class CommandStrings {
    private CommandStrings() {
    }

    /**
     * String resources of the commands' labels.
     */
    public static final class Labels {
        /**
         * These are resource ids, not text; resolve them through a Context.
         */
        public static final int reset_password = R.string.reset_password;
        public static final int disable_password_lock = R.string.disable_password_lock;

        private Labels() {
        }
    }
}
