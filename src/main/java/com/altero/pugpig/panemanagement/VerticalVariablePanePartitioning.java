package com.altero.pugpig.panemanagement;

/**
 * Pane manager of a page control: A page splits into panes one above the other, as tall as each one's content.
 */
public class VerticalVariablePanePartitioning {
}
