package com.altero.pugpig.panemanagement;

/**
 * Pane manager of a page control: Each page is one pane.
 */
public class SinglePanePartitioning {
}
