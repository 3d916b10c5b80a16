package net.quaritor.mobicontrol.util.func.functions;

/**
 * Maps one item to another.
 */
public interface Mapper<OUT, IN> {
    OUT map(IN item);
}
