/*
 * Stand-in for the delimited-file reader library that the job was written against, which no
 * registry serves: a small working replacement holding only the members that the job calls.
 */
package com.delimitedparser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DelimitedDataReaderFactory {

	/**
	 * Opens fileName in the given charset. A missing file throws. With skipEmptyRecords false, an
	 * empty line is a record whose fields are all empty.
	 */
	public static DelimitedDataReader createDelimitedDataReader(String fileName, String encoding,
			String fieldSeparator, String rowSeparator, boolean skipEmptyRecords) throws IOException {
		return new DelimitedDataReader(new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding)),
				fieldSeparator, rowSeparator, skipEmptyRecords);
	}
}
