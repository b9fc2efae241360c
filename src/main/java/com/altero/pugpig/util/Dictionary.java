package com.altero.pugpig.util;

import java.util.HashMap;

/**
 * A key/value map, as launch options and observation changes are handed on.
 */
public class Dictionary extends HashMap<Object, Object> {
}
