package net.quaritor.mobicontrol.admin;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;

import javax.inject.Qualifier;

/**
 * Qualifies the bindings of the agent's device administrator.
 */
@Qualifier @Retention(RUNTIME) public @interface Admin {}
