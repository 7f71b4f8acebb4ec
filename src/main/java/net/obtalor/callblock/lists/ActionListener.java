package net.obtalor.callblock.lists;

/**
 * Action listener interface.
 */
public interface ActionListener {

    /**
     * Shown callers pass the list in params[0], the CallNumber in params[1] and the operation
     * ("add" or "del") in params[2].
     */
    void onAction(Object... params);

}
