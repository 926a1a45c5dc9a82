package com.weigan.loopview;

/**
 * Part of the LoopView stand-in: told the index of the item that a drag of the wheel selects.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
