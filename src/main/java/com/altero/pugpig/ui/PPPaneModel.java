package com.altero.pugpig.ui;

/**
 * How a page is split into panes.
 */
public enum PPPaneModel { Scrolling, Horizontal, Vertical }
