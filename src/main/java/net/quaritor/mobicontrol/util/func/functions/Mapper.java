/*
 * A one-method mapping function; the result type comes first.
 */
package net.quaritor.mobicontrol.util.func.functions;

/**
 * Maps one item of type IN to one of type OUT.
 */
public interface Mapper<OUT, IN> {
    OUT map(IN input);
}
