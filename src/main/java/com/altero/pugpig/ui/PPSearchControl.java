package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * The search field of a content screen; it searches the data source it is given.
 */
public class PPSearchControl extends EditText {

	private DocumentDataSource dataSource;

	public PPSearchControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(DocumentDataSource dataSource) {
		this.dataSource = dataSource;
	}
}
