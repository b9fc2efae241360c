package com.altero.pugpig.panemanagement;

/**
 * Pane manager of a page control: A page splits into panes side by side, as wide as each one's content.
 */
public class VariablePanePartitioning {
}
