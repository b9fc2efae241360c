package com.altero.pugpig.datasource;

import java.util.ArrayList;

/**
 * A data source whose pages carry properties, each a list of values under a namespace.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {

	ArrayList propertiesForPageNumber(int pageNumber, String namespace);
}
