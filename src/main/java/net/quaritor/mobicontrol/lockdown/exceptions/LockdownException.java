package net.quaritor.mobicontrol.lockdown.exceptions;

/**
 * A failure of a lockdown step.
 */
public class LockdownException extends Exception {
}
