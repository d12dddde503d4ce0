/*
 * Stand-in for the delimited-file reader library that the job was written against, which no
 * registry serves: a small working replacement holding only the members that the job calls.
 */
package com.delimitedparser;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

public class DelimitedDataReader {

	private final Reader reader;
	private final String fieldSeparator;
	private final String rowSeparator;
	private final boolean skipEmptyRecords;
	private String[] values = new String[0];
	private long processedRecordCount = 0;

	DelimitedDataReader(Reader reader, String fieldSeparator, String rowSeparator, boolean skipEmptyRecords) {
		this.reader = reader;
		this.fieldSeparator = fieldSeparator;
		this.rowSeparator = rowSeparator;
		this.skipEmptyRecords = skipEmptyRecords;
	}

	public void skipHeaders(int n) throws IOException {
		for (int i = 0; i < n && nextRecord() != null; i++) {
		}
	}

	/**
	 * Reads the next record and splits it at the field separator, taken as literal text, empty
	 * fields kept. Returns false at the end of the file.
	 */
	public boolean readRecord() throws IOException {
		String record;
		do {
			record = nextRecord();
			if (record == null) {
				return false;
			}
		} while (skipEmptyRecords && record.isEmpty());
		values = record.split(Pattern.quote(fieldSeparator), -1);
		processedRecordCount++;
		return true;
	}

	/**
	 * The field at index in the current record; a column that the record lacks reads as "".
	 */
	public String get(int index) {
		return index < values.length ? values[index] : "";
	}

	public long getProcessedRecordCount() {
		return processedRecordCount;
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * The text up to the next row separator, or null at the end of the file. Text after the last
	 * separator is a record only when it is not empty.
	 */
	private String nextRecord() throws IOException {
		StringBuilder record = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1) {
			record.append((char) c);
			int end = record.length() - rowSeparator.length();
			if (end >= 0 && record.indexOf(rowSeparator, end) == end) {
				record.setLength(end);
				return record.toString();
			}
		}
		return record.length() > 0 ? record.toString() : null;
	}
}
